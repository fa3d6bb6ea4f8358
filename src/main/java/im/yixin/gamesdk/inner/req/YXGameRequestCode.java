/*
 * Numeric result codes compared against server responses; the three error names share the value
 * -2.
 */
package im.yixin.gamesdk.inner.req;

public class YXGameRequestCode {

    public static final int SUCCESS_200 = 200;

    public static final int SUCCESS_1 = 1;

    public static final int ERROR_CODE_BANNED = -2;

    public static final int ERROR_GAME_NOT_EXIST = -2;

    public static final int ERROR_CODE_CAPTCHA_WRONG = -2;
}

/*
 * Integer status codes handed to game callbacks; 0 is success, and 401 is what the API reports
 * when no access token is held.
 */
package im.yixin.gamesdk.api;

public interface YXGameStatusCode {

    //成功
    public static final int SUCCESS = 0;

    public static final int TOKEN_EMPTY = 1;

    public static final int TOKEN_EXPIRED = 2;

    public static final int REFRESH_TOKEN_EXPIRED = 3;

    public static final int PARSE_JSON_ERROR = 4;

    //未知错误
    public static final int UNKNOW = -1;

    public static final int UNAUTHORIZED = 401;

}

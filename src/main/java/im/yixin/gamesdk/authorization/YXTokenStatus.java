/*
 * Lists four token states: valid, absent, access token expired, refresh token expired.
 */
package im.yixin.gamesdk.authorization;

public enum YXTokenStatus {

    SUCCESS,
    EMPTY,
    TOKEN_EXPIRED,
    REFRESH_TOKEN_EXPIRED
}

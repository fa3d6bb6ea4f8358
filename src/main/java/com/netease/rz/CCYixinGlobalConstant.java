package com.netease.rz;

/**
 * The game's messenger settings (the same id and secret as the manifest's YX_GAME_ID and
 * YX_GAME_SECRET) and the last token it received.
 */
public class CCYixinGlobalConstant {

    public static String GameID = "ga20261217standin";
    public static String GameSecret = "standin-secret-7f3a";

    public static String AccessToken;
    public static String RefreshToken;
    public static String TokenType;
    public static long ExpireIn;
}

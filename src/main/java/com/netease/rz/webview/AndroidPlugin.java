package com.netease.rz.webview;

/**
 * The game's Android plugin for Unity. The Unity side sets IsLaunched once the game runs, so that
 * sign-in results are sent to it.
 */
public class AndroidPlugin {

    public static boolean IsLaunched = false;
}

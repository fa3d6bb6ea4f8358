/*
 * Stand-in for the Unity game's launcher activity (com.unity3d.player.UnityPlayerActivity). It
 * shows nothing; while it lives it is UnityPlayer.currentActivity, and, as the game's scripts do
 * once the game runs, it marks the game's AndroidPlugin launched.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.netease.rz.webview.AndroidPlugin;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        AndroidPlugin.IsLaunched = true;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}

/*
 * Stand-in for the Unity engine's Android runtime class (com.unity3d.player.UnityPlayer), which
 * cannot be had. It prints each UnitySendMessage and keeps them in sentMessages as
 * {gameObject, method, message}.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        sentMessages.add(new String[]{gameObject, method, message});
    }
}

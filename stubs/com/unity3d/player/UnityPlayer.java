// Stand-in for the Unity engine's UnityPlayer, which the game brings at run time: only the members
// this plug-in calls. Each message the game would receive is written to the log under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs the call, unlike Unity, which invokes the method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

package cn.obronex.audio;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The audio player's way to the Unity game.
 */
public class UnityHelper {

    public static void callUnity(String gameObject, String method, String message) {
        // Unity finds the object and method by name, so a renamed one just goes unheard.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}

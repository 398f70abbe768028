package com.lanravo.util;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity games: the running Unity activity and messages to the game's scripts.
 */
public class UnityUtils {

    /**
     * @return Unity's current activity, or null when Unity has none
     */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The Unity activity's class: the running one, else the host's launcher activity, else Unity's
     * player activity.
     */
    public static String getUnityActivityName(Activity activity) {
        Activity unityActivity = getUnityActivity();
        if (unityActivity != null) {
            return unityActivity.getClass().getName();
        }
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            return launch.getComponent().getClassName();
        }
        return UnityPlayerActivity.class.getName();
    }

    /**
     * Calls the method on the named game object of a Unity game; other games have no Unity to tell.
     */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        if (!LanravoPreferences.instance(activity).isUnity()) {
            ContraUtils.log("UnityUtils", "w", "Not a Unity game, " + gameObject + "." + method + " not sent");
            return;
        }
        ContraUtils.log("UnityUtils", "d", "UnitySendMessage " + gameObject + "." + method);
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}

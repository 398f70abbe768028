package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivityInterface;
import com.lanravo.db.LanravoDBHelper;

import java.util.ArrayList;

/**
 * Start-up checks run by Lanravo.launch before it records the last known server, game and SDK
 * version.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * The host's integration errors, shown by WelcomeActivity. None when the host sets
     * lanravo_disable_checks. Messages hold no comma: the dialog splits the list on commas.
     */
    public static ArrayList<String> checkVariables(Activity activity) {
        ArrayList<String> errors = new ArrayList<>();
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        if (prefs.checksDisabled()) {
            return errors;
        }
        String gameId = prefs.getGameId();
        if (gameId == null || gameId.length() == 0) {
            errors.add("The meta-data lanravo_game_id is missing");
        }
        String name = prefs.getGameActivityClassName();
        if (!prefs.isUnity() && (name == null || name.length() == 0)) {
            errors.add("The meta-data lanravo_game_activity is missing");
            return errors;
        }
        String className = GameUtils.getGameActivityClassName(activity);
        try {
            Class<?> gameClass = Class.forName(className, false, activity.getClassLoader());
            if (!LanravoActivityInterface.class.isAssignableFrom(gameClass)) {
                errors.add("The game activity " + className + " must extend "
                        + (prefs.isUnity() ? "com.lanravo.activity.UnityGameActivity" : "com.lanravo.LanravoActivity"));
            }
        } catch (ClassNotFoundException | LinkageError e) {
            errors.add("The game activity " + className + " was not found");
        }
        return errors;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }

    /**
     * A grant, user and local data stored for another server or game are not valid here, so a
     * change since the last launch clears them.
     */
    public static void checkEnvironment(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String lastServerUrl = prefs.getLastKnownServerUrl();
        String lastGameId = prefs.getLastKnownGameId();
        boolean serverChanged = lastServerUrl != null && !lastServerUrl.equals(prefs.getServerUrl());
        boolean gameChanged = lastGameId != null && !lastGameId.equals(prefs.getGameId());
        if (serverChanged || gameChanged) {
            ContraUtils.log(TAG, "i", "Server or game changed since the last launch, clearing stored data");
            prefs.clearPrefs();
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
        }
    }

    /**
     * A stored OTA version belongs to the SDK version that fetched it; after an SDK update the
     * manifest's OTA version applies again.
     */
    public static void checkAppCodeVersion(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME,
                Context.MODE_PRIVATE);
        String lastVersion = prefs.getString(LanravoPreferences.LAST_KNOWN_CODE_VERSION, null);
        if (lastVersion != null && !lastVersion.equals(Lanravo.SDKVersionShort())) {
            ContraUtils.log(TAG, "i", "SDK updated from " + lastVersion + ", dropping the stored OTA version");
            prefs.edit().remove(LanravoPreferences.OTA_VERSION).apply();
        }
    }
}

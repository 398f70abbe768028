package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;

import java.util.concurrent.Semaphore;

/**
 * Launches the host game's activity for a match, returns to it on exit, and lets a thread block
 * until the game reports ready.
 */
public class GameUtils {

    /**
     * Starts with no permits, so waitForGame blocks until gameIsReady releases one.
     */
    private static Semaphore sSemaphore = new Semaphore(0);
    private static final String DEFAULT_UNITY_PLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    public static void startGame(Activity activity) {
        LanravoPreferences preference = LanravoPreferences.instance(activity);
        // Drops releases left over from an earlier match so the next waitForGame waits for this
        // game's gameIsReady.
        sSemaphore.drainPermits();
        if (preference.isUnity()) {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");
            // In Unity mode this activity is finished before the Unity activity is started, and
            // the delegate messages go out after the start request.
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(),
                    LanravoContext.getCurrentTournament());
            activity.finish();
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");
            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");
            startUnityActivity(activity);
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", "");
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        }
        else {
            // Here the game is started first and this activity is finished afterwards, the reverse
            // of the Unity branch.
            Intent intent = new Intent();
            intent.setComponent(
                    new ComponentName(preference.getGameActivityPackageName(),
                            resolveClassName(preference.getGameActivityPackageName(), preference.getGameActivityClassName())));
            intent.putExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, true);
            intent.putExtra(GameActivityDelegate.TRANSIENT_ACTIVITY_FLAG, true);
            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        }
    }

    /**
     * Resolves the fully qualified class name of a game activity. If the class name is null or empty,
     * the default Unity player activity is returned. If the class exists as given, it is returned unchanged.
     * Otherwise the package name is prepended.
     * @param packageName the package name needed to correct the class name
     * @param className the supposed classname
     * @return the class name if it exists, else <packageName><className> if the class name starts with '.'
     * and that class exists, else <packageName>.<className>
     */
    public static String resolveClassName(String packageName, String className) {

        // A null or empty name gives the Unity player activity name, whatever the package.
        if (className == null || className.isEmpty()) {
            return DEFAULT_UNITY_PLAYER_ACTIVITY;
        }
        // Class.forName loads and initialises the class in this process's class loader; a class
        // found this way is taken as fully qualified.
        if (classExists(className)) { /* Already have proper package */
            return className;
        }
        // Example with package "com.example.game": ".Main" becomes "com.example.game.Main" if that
        // class loads, and "Main" that is not found also becomes "com.example.game.Main".
        if (className != null && className.length() > 0 && className.charAt(0) == '.' && classExists(packageName + className)) {
            return packageName + className;
        } /* Some games have it in format '.classname' */
        else {
            return packageName + "." + className;
        }
    }

    /**
     * Gets the class name for a game based off the passed activity
     * If the game is Unity, it resolves the stored game activity class name,
     * or the Unity activity name if none is stored, against the game activity package name.
     * If the game is Non-Unity, it resolves the stored game activity class name
     * against the game activity package name.
     *
     * @return The game's class name.
     */
    public static String getGameActivityClassName(Activity activity) {
        ComponentName componentName;
        LanravoPreferences preference = LanravoPreferences.instance(activity);
        // Only this branch substitutes the Unity activity name for a missing class name. Without
        // Unity, a missing name resolves to the default Unity player activity through
        // resolveClassName.
        if (preference.isUnity()) {
            componentName = new ComponentName(preference.getGameActivityPackageName(), resolveClassName(preference.getGameActivityPackageName(),
                    preference.getGameActivityClassName() == null || "".equals(preference.getGameActivityClassName()) ? UnityUtils.getUnityActivityName(activity)
                            : preference.getGameActivityClassName()));

        }
        else {
            componentName = new ComponentName(preference.getGameActivityPackageName(), resolveClassName(preference.getGameActivityPackageName(),
                    preference.getGameActivityClassName()));
        }
        return componentName.getClassName();
    }

    /**
     * Starts the game activity without finishing the caller, using the same name resolution as the
     * Unity branch of getGameActivityClassName.
     */
    public static void startUnityActivity(Activity activity) {

        LanravoPreferences preference = LanravoPreferences.instance(activity);
        ComponentName componentName = new ComponentName(preference.getGameActivityPackageName(),
                resolveClassName(preference.getGameActivityPackageName(),
                        preference.getGameActivityClassName() == null || "".equals(preference.getGameActivityClassName()) ?
                                UnityUtils.getUnityActivityName(activity) : preference.getGameActivityClassName()));
        ContraUtils.log("GameUtils", "d",
                String.format("startGame for Unity, setComponent on intent %s", componentName.toString()));
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.putExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, true);
        activity.startActivity(intent);

    }

    /**
     * @return true if the class exists, false otherwise
     */
    private static boolean classExists(String className) {
        // Only ClassNotFoundException is absorbed; other errors from loading or initialising the
        // class propagate.
        boolean classExists = false;
        if (className != null) {
            try {
                Class.forName(className);
                classExists = true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return classExists;
    }

    public static void exitLanravoWithDelay(final Activity activity, int delayMilliseconds) {
        // A Handler created here uses the calling thread's Looper, so this must be called from a
        // thread that has one. exitLanravo then runs on that thread after the delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitLanravo(activity);
            }
        }, delayMilliseconds);
    }

    public static void exitLanravo(Activity activity) {
        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        // Cleared first, before any activity is started or finished.
        Lanravo.mIsLanravoActivityInForeground = false;
        LanravoPreferences preference = LanravoPreferences.instance(activity);
        if (activity != null) {
            // The exit activity is started only when one is configured; the current activity is
            // finished either way.
            if (preference.getExitActivityClassName() != null && !"".equals(preference.getExitActivityClassName())) {
                Intent intent = new Intent();
                intent.setComponent(
                        new ComponentName(preference.getGameActivityPackageName(),
                                resolveClassName(preference.getGameActivityPackageName(), preference.getExitActivityClassName())));
                activity.startActivity(intent);
            }
            activity.finish();

        }
        // Unity delegates are told of the exit after the activity has been finished.
        if(preference.isUnity()){
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
        }
    }

    public static void waitForGame() {
        // Ignores interrupts. Each gameIsReady call lets exactly one waiter through.
        sSemaphore.acquireUninterruptibly();
    }

    public static void gameIsReady() {
        sSemaphore.release();
    }

}

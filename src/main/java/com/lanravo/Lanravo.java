/*
 * Static entry point a host game calls to open the platform screens, report or abort a match, send
 * periodic score heartbeats and pass match metadata to analytics. The launch, report and abort
 * calls do their screen work inside runOnUiThread, start an activity for a result under
 * START_LANRAVO_CODE, and save the current screen orientation. Match state lives in
 * LanravoContext: reportScore and abortMatch copy the current match into the intent, then, unless
 * preferences mark a Unity build, finalizeMatch clears it along with calledStartMatch and the
 * cached heartbeat settings. Offline, launch and reportScore show NoNetworkActivity with a
 * callback that repeats the same call.
 */
package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.NetworkStateListener;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Lanravo {
    private static final String METADATA_SERVER_URL = ".server_url";
    /**
     * Cleared to false by finalizeMatch when a match is reported or aborted outside Unity builds.
     */
    public static boolean calledStartMatch;
    public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";
    public static final String TAG = "LANRAVO";
    /**
     * Maps camelCase Java fields to snake_case JSON keys, so a field named reportedAt is written
     * and read as reported_at.
     */
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Request code for every activity started here, so the host's onActivityResult can tell these
     * results from its own.
     */
    public static final int START_LANRAVO_CODE = 2455;
    /**
     * Built lazily by updatePlayersCurrentScore on first use and reset to null by finalizeMatch,
     * so each match re-reads the heartbeat settings once.
     */
    private static HeartbeatPreferences heartbeatPreferences;
    public static boolean mIsLanravoActivityInForeground;

    static {
        // Runs once, when the class is first loaded, so the database helper knows the Match and
        // Player tables before any entry point is used.
        LanravoDBHelper.register(Match.class, Player.class);
        ContraUtils.log("Lanravo", "d", "Logging Enabled...");
    }

    /**
     * Package-private and always throwing, so the class is only used through its static methods.
     */
    Lanravo() {
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    public static void launch(final Activity activity) {
        mIsLanravoActivityInForeground = true;
        // Stopping before initialising restarts the tracker on every launch, bound to the
        // application context rather than the activity.
        TrackManager.stopTracker();
        TrackManager.initTracker(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelled before the network check, so a pending unfinished-game reminder is
                // cleared even when the offline screen is shown.
                Lanravo.cancelUnfinishedGameNotification(activity);
                if (!NetworkStateListener.isNetworkConnected(activity.getApplicationContext())) {
                    Intent intent = new Intent(activity, NoNetworkActivity.class);
                    Bundle bundle = new Bundle();
                    // The runnable travels as a binder inside the bundle; NoNetworkActivity can
                    // run it once the network returns, which calls launch again from the start.
                    bundle.putBinder(NoNetworkActivity.RELAUNCH_LANRAVO, new NetworkStateListener.NetworkStateRunnable() {
                        @Override
                        public void run() {
                            Lanravo.launch(activity);
                        }
                    });
                    intent.putExtra(NoNetworkActivity.RELAUNCH_LANRAVO, bundle);
                    activity.startActivity(intent);
                    return;
                }
                // checkEnvironment and checkAppCodeVersion run only when checkVariables reports no
                // errors; any errors are later handed to the chosen screen instead.
                ArrayList<String> errors = AppUtils.checkVariables(activity);
                boolean isEmulator = AppUtils.isEmulator();
                if (errors.size() == 0) {
                    AppUtils.checkEnvironment(activity);
                    AppUtils.checkAppCodeVersion(activity);
                }
                Class<?> whichActivity = HomeActivity.class;
                LanravoPreferences prefGlobal = LanravoPreferences.instance(activity);
                LanravoUserPreferences prefUser = LanravoUserPreferences.instance(activity);
                // Welcome is shown for a first launch that has not seen the FTUE, or whenever no
                // grant is stored; a returning user whose grant was lost also lands here.
                if ((!prefUser.hasSeenFTUE() && prefUser.isFirstLaunch()) || prefGlobal.getGrant() == null) {
                    whichActivity = WelcomeActivity.class;
                }
                // Checked last, so a rooted device gets the root screen whatever the Welcome or
                // Home choice was.
                if (Lanravo.isDeviceRooted()) {
                    Log.w("Root", "Show root activity");
                    whichActivity = RootedDeviceDetected.class;
                }
                // Records the server, game id and SDK version this launch used, before the screen
                // starts.
                prefGlobal.setLastKnownServerUrl(prefGlobal.getServerUrl());
                prefGlobal.setLastKnownGameId(prefGlobal.getGameId());
                prefGlobal.setLastKnownCodeVersion(BuildConfig.VERSION_NAME);
                Intent intent = new Intent(activity, whichActivity);
                // The errors and emulator flag are attached to whichever screen was chosen, not
                // only Welcome.
                if (errors.size() > 0) {
                    intent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
                }
                if (isEmulator) {
                    intent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
                }
                activity.startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // runOnUiThread runs the block at once on the UI thread and otherwise posts it, so the
        // orientation may be saved before or after the screen starts.
        int orientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance(activity).setPreviousOrientation(orientation);
    }

    public static void abortMatch(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReplayUtil.stopReplay();
                Intent intent = new Intent(activity, HomeActivity.class);
                // CANCEL_MATCH marks an abort, and SUBMIT_SCORE a score report. The match is put
                // into the intent before finalizeMatch clears it, so this order must be kept.
                intent.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH);
                intent.putExtra(HomeActivity.PLOW_MATCH, LanravoContext.getCurrentMatch());
                activity.startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                LanravoPreferences preference = LanravoPreferences.instance(activity);
                // Unity builds skip finalizeMatch here, so the current match, calledStartMatch and
                // heartbeat cache stay set after the abort.
                if (!preference.isUnity()) {
                    Lanravo.finalizeMatch();
                }
            }
        });
        int orientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().setPreviousOrientation(orientation);
    }

    private static void cancelUnfinishedGameNotification(Activity activity) {
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        // The same request code, intent and flag 0 make this match the PendingIntent the alarm
        // was scheduled with. Otherwise cancel would not find it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, intent, 0);
        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    public static void reportScore(final Activity activity, final BigDecimal score) {
        // Checked on the calling thread before anything is posted; the retry callback resubmits
        // the same score value.
        if (!NetworkStateListener.isNetworkConnected(activity.getApplicationContext())) {
            Intent intent = new Intent(activity, NoNetworkActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBinder(NoNetworkActivity.RELAUNCH_LANRAVO, new NetworkStateListener.NetworkStateRunnable() {
                @Override
                public void run() {
                    Lanravo.reportScore(activity, score);
                }
            });
            intent.putExtra(NoNetworkActivity.RELAUNCH_LANRAVO, bundle);
            activity.startActivity(intent);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReplayUtil.stopReplay();
                Intent intent = new Intent(activity, HomeActivity.class);
                // Lets the receiving side rebuild the parcelled Match from the extras with the
                // class loader that defines it.
                intent.setExtrasClassLoader(Match.class.getClassLoader());
                intent.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.SUBMIT_SCORE);
                // Sent as text, so the BigDecimal keeps its exact digits; toString may use
                // exponent form, e.g. 1E+3.
                intent.putExtra(HomeActivity.SCORE, score.toString());
                intent.putExtra(HomeActivity.PLOW_MATCH, LanravoContext.getCurrentMatch());
                activity.startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
                LanravoPreferences preference = LanravoPreferences.instance(activity);
                if (!preference.isUnity()) {
                    Lanravo.finalizeMatch();
                }
                // Runs after the match is finalised, clearing any reminder scheduled for this
                // unfinished game.
                Lanravo.cancelUnfinishedGameNotification(activity);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        int orientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().setPreviousOrientation(orientation);
    }

    public static void setUnityGameId(Activity activity, String newGameId) {
        // The instance is fetched with this activity and discarded before the static setter runs;
        // the environment setter below follows the same order.
        LanravoPreferences.instance(activity);
        LanravoPreferences.setUnityGameId(newGameId);
    }

    public static void setUnityGameEnvironment(Activity activity, String unityEnvironmentString) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setUnityGameEnvironment(unityEnvironmentString);
    }

    public static boolean isMatchInProgress() {
        // True from the moment a match is set in LanravoContext until finalizeMatch clears it.
        return LanravoContext.getCurrentMatch() != null;
    }

    public static LanravoRandom getRandom() {
        // The random source is obtained for the current match, so game code can draw numbers tied
        // to that match.
        LanravoRandomUtils randomUtils = LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch());
        return randomUtils.getRandom();
    }

    public static void registerPushToken(Context context, String token) {
        PushRegistrationService.register(context, token);
    }

    /**
     * Heartbeat settings read once per match from the game settings, plus the time of the last
     * heartbeat sent.
     */
    private static class HeartbeatPreferences {
        boolean enabled;
        String heartbeatStatus;
        Integer heartbeatSeconds;
        long heartbeatTimestamp;

        public HeartbeatPreferences(Activity activity) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);
            this.heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
            // OFF disables heartbeats; CASH enables them only in a cash tournament; any other
            // status, null included, enables them, and only CASH reads the tournament.
            this.enabled = (!"CASH".equals(this.heartbeatStatus) || LanravoContext.getCurrentTournament().isCash()) && !"OFF".equals(this.heartbeatStatus);
            // Integer.parseInt throws NumberFormatException when the setting is missing or not a
            // whole number, so construction fails rather than defaulting.
            this.heartbeatSeconds = Integer.valueOf(Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS)));
            // Zero makes the first score after the settings load send a heartbeat at once.
            this.heartbeatTimestamp = 0L;
        }

        public boolean shouldSendHeartbeat(long timeStamp) {
            // Reads the static cached instance; with 30 seconds and a last send at 1000000 ms,
            // 1029999 gives 29999 < 30000 (wait) and 1030000 sends.
            return timeStamp - Lanravo.heartbeatPreferences.heartbeatTimestamp >= ((long) (Lanravo.heartbeatPreferences.heartbeatSeconds.intValue() * 1000));
        }
    }

    public static void updatePlayersCurrentScore(Activity activity, BigDecimal score) {
        // A match-scoped cache: first score of a match builds it, later scores reuse it until
        // finalizeMatch drops it.
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }
        if (heartbeatPreferences.enabled) {
            Date now = new Date();
            long timeStamp = now.getTime();
            if (heartbeatPreferences.shouldSendHeartbeat(timeStamp)) {
                ApiClient apiClient = ApiClient.getInstance(activity);
                UserApi.HeartbeatScore heartbeatScore = new UserApi.HeartbeatScore();
                heartbeatScore.score = score;
                heartbeatScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();
                LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity.getApplicationContext());
                // Needs a current match and the stored user as one of its players; both callbacks
                // are empty, so success and failure are not handled.
                apiClient.user().createHeartbeatScore(userPrefs.getUser().getId(), LanravoContext.getCurrentMatch().getId(), LanravoContext.getCurrentMatch().getPlayerByUser(userPrefs.getUser()).getId(), heartbeatScore, new Callback<Heartbeat>() {
                    @Override
                    public void success(Heartbeat heartbeat, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
                // Stamped when the request is queued rather than on success, so a failed heartbeat
                // waits a full interval before the next try.
                heartbeatPreferences.heartbeatTimestamp = timeStamp;
            }
        }
    }

    public static Map<String, String> getMatchRules() {
        Map<String, String> rulePairs = new HashMap<>();
        // Rule names become keys; if two rules share a name, the one later in the list wins.
        for (Tournament.Rule rule : LanravoContext.getCurrentMatch().getRules()) {
            rulePairs.put(rule.getName(), rule.getValue());
        }
        return rulePairs;
    }

    public static void addMetadataForMatchInProgress(Map<?, ?> metadataMap, boolean isMatchInProgress) {
        Map<String, String> filteredMetaData = new HashMap<>();
        // Only HashMap instances are read; any other Map type, or null, tracks no event at all.
        if (metadataMap != null && (metadataMap instanceof HashMap)) {
            for (Map.Entry<?, ?> entry : metadataMap.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Non-string keys or values are skipped; once ten entries are kept the rest are
                // dropped, and which ten depends on HashMap iteration order.
                if ((key instanceof String) && (value instanceof String) && filteredMetaData.size() < 10) {
                    filteredMetaData.put((String) key, (String) value);
                }
            }
            CognitoTrackManager.instance(null).trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, filteredMetaData, null);
        }
    }

    public static void addMetadataForUnityMatchInProgress(String matchMetadataJsonString, boolean isMatchInProgress) throws JSONException {
        Map<String, String> matchMetadata = new HashMap<>();
        // Throws JSONException for invalid JSON; the result is a HashMap, so it passes the check
        // in addMetadataForMatchInProgress and the ten-entry cap applies.
        JSONObject metaDataJsonObject = new JSONObject(matchMetadataJsonString);
        Iterator<String> keys = metaDataJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString also accepts non-string values and turns them into text, so {"level":3}
            // becomes level -> "3".
            String entry = metaDataJsonObject.getString(key);
            matchMetadata.put(key, entry);
        }
        addMetadataForMatchInProgress(matchMetadata, isMatchInProgress);
    }

    public static String SDKVersionShort() {
        return BuildConfig.VERSION_NAME;
    }

    public static String currentUserDisplayName(Activity activity) {
        LanravoUserPreferences preference = LanravoUserPreferences.instance(activity.getApplicationContext());
        User user = preference.getUser();
        // Returns an empty string, not null, when no user is stored.
        return user == null ? "" : user.getUsername();
    }

    public static Player player(Activity activity) {
        LanravoUserPreferences preference = LanravoUserPreferences.instance(activity);
        User user = preference.getUser();
        Match match = LanravoContext.getCurrentMatch();
        // Requires a match in progress; with none, getCurrentMatch returns null and this call
        // throws.
        return match.getPlayerByUser(user);
    }

    public static LanravoPlayer getPlayerDetails(Activity activity) {
        LanravoUserPreferences preference = LanravoUserPreferences.instance(activity);
        User user = preference.getUser();
        return new LanravoPlayer(user);
    }

    private static String getMetadata(String key, Activity activity) {
        String value = null;
        try {
            // Without GET_META_DATA, metaData is null. The result is
            // null when the key is absent or the package is not found.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object metaDataValue = ai.metaData.get(key);
                if (metaDataValue != null) {
                    // Manifest values can be Boolean or numbers; String.valueOf turns a true flag
                    // into "true", which getServerUrl then parses.
                    value = String.valueOf(metaDataValue);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log("Lanravo", "e", e, "Could not get metadata with name " + key);
        }
        return value;
    }

    private static String getServerUrl(Activity activity) {
        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        String serverUrl = preferences.getServerUrl();
        // A stored URL wins. Otherwise the lanravo_production manifest flag picks the host. A
        // missing or non-"true" flag selects the sandbox.
        if (serverUrl == null || "".equals(serverUrl)) {
            // A manifest value of true, or the text "true" in any case, selects production; "yes",
            // "1" or null select the sandbox.
            boolean production = Boolean.parseBoolean(getMetadata("lanravo_production", activity));
            if (production) {
                serverUrl = "https://ts.api.example";
            } else {
                serverUrl = "https://sandbox.api.example";
            }
        }
        return serverUrl;
    }

    private static boolean shouldBlockDevice(Activity activity) {
        String url = getServerUrl(activity);
        boolean result = url.equals("https://ts.api.example");
        return result;
    }

    /**
     * Ends the match locally: the next match starts with no current match, calledStartMatch false
     * and fresh heartbeat settings.
     */
    private static void finalizeMatch() {
        LanravoContext.clearCurrentMatch();
        calledStartMatch = false;
        heartbeatPreferences = null;
    }

    // Emulators are never reported as rooted
    private static boolean isDeviceRooted() {
        // Each check, including the one that starts a process, runs once for this log line and
        // again for the result.
        Log.w("Root", "isEmulator " + AppUtils.isEmulator() + " root1: " + checkRootMethod1() + " root2: " + checkRootMethod2() + " root 3 " + checkRootMethod3());
        return !AppUtils.isEmulator() && (checkRootMethod1() || checkRootMethod2() || checkRootMethod3());
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        Log.w("Root", "Build Tags: " + buildTags);
        // Builds signed with test keys carry test-keys in their tags and count as rooted; null
        // tags count as not rooted.
        if (buildTags == null || !buildTags.contains("test-keys")) {
            return false;
        }
        return true;
    }

    private static boolean checkRootMethod2() {
        // Returns true at the first of these su or Superuser locations that exists on the device.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                Log.w("Root", "checkRootMethod2 failed: " + path);
                return true;
            }
        }
        return false;
    }

    // Rooted if "which su" prints a path
    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                if (process != null) {
                    process.destroy();
                }
                return true;
            }
            if (process != null) {
                process.destroy();
            }
            return false;
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
    }
}

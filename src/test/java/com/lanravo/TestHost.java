/*
 * JUnit rule that gives each test a new process state for the SDK, plus helpers that drive the SDK
 * the way a host game does. before() clears the listed static fields, the recorded React events
 * and Unity messages, the push routing counter and the push bus handlers. It then starts a
 * PlatformServer and writes its address, the game id and the game activity into the app's
 * meta-data; after() stops that server. The helpers run in order: signIn logs in from a new game
 * activity, Lanravo.launch picks the next screen, and startHome(Intent) waits until Home is ready
 * behind its bundle dialog. waitFor pumps the main looper for answers that arrive from server
 * threads, js builds bridge arguments from JSON, event finds what the native side emitted, and
 * setConnected switches the shadow network.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.FontManager;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.ReplayUtil;
import com.unity3d.player.UnityPlayer;

import com.squareup.otto.Bus;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import server.PlatformServer;

/**
 * The host game's side for tests: a fresh server stand-in, the host's meta-data pointing the SDK
 * at it, and the SDK's process-wide singletons dropped so each test starts as a new process.
 */
public class TestHost extends ExternalResource {
    /**
     * Written as lanravo_game_id in before().
     */
    public static final String GAME_ID = "1";

    /**
     * A new server is built and started for each test in before() and stopped in after().
     */
    public PlatformServer server;
    /**
     * Assigned in before() before any meta-data is written, because setMetaData reads its package
     * manager and application info.
     */
    public Application app;

    @Override
    protected void before() throws Exception {
        // The arguments come in pairs of class and field name. Each field is set back to its
        // default, so the test does not reach instances, views or flags left over from an earlier
        // test.
        resetStatics(LanravoPreferences.class, "sInstance", LanravoUserPreferences.class, "sInstance",
                ApiClient.class, "sInstance", LanravoDBHelper.class, "sInstance",
                AccountAuthController.class, "mInstance", LanravoAccountManager.class, "instance",
                FontManager.class, "sInstance", LanravoModule.class, "sInstance",
                CognitoTrackManager.class, "sInstance", GameActivityDelegate.class, "sInstance",
                LanravoRandomUtils.class, "sInstance", HomeActivity.class, "sReactInstanceManager",
                HomeActivity.class, "sReactRootView", HomeActivity.class, "sHomeActivity",
                HomeActivity.class, "sActivityWrapper", LoginUtil.class, "mInstance",
                LanravoModule.class, "mDataset", TrackManager.class, "sContext",
                HomeActivity.class, "sHasCheckedWelcomeBack", HomeActivity.class, "sReactContextInitialized",
                HomeActivity.class, "sPayPalPackage", HomeActivity.class, "sExtraDimensionsPackage",
                HomeActivity.class, "sBillingPackage",
                Lanravo.class, "heartbeatPreferences", ReplayUtil.class, "mClient", ReplayUtil.class, "mHandler",
                UnityPlayer.class, "currentActivity");
        // event(name) searches this list, so clearing it keeps events emitted by an earlier test
        // from matching.
        DeviceEventManagerModule.clearEmittedEvents();
        UnityPlayer.sentMessages.clear();
        LanravoPreferences.setUnityGameId("");
        LanravoPreferences.setUnityGameEnvironment("false");
        LanravoContext.clearCurrentMatch();
        // Activities an earlier test left resumed neither count as in front for push routing nor
        // stay registered for pushes.
        Field resumed = Class.forName(PushRoutingService.class.getName() + "$Monitor").getDeclaredField("sActiveCount");
        // The counter is a private static int, so it is made accessible and written with a null
        // receiver.
        resumed.setAccessible(true);
        resumed.setInt(null, 0);
        // handlersByType is a private map inside the Otto Bus; clearing it on PUSH_MESSAGE_BUS
        // drops the subscribers that earlier activities registered.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(PushRoutingService.PUSH_MESSAGE_BUS)).clear();
        // This must be set before the setMetaData calls below, which use it.
        app = RuntimeEnvironment.getApplication();
        server = new PlatformServer();
        // start() returns the address the SDK is pointed at through lanravo_server_url.
        setMetaData("lanravo_server_url", server.start());
        setMetaData("lanravo_game_id", GAME_ID);
        setMetaData("lanravo_game_activity", TestGameActivity.class.getName());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Sets (or with null removes) one of the host's manifest meta-data values. */
    public void setMetaData(String key, String value) {
        // The package manager's stored ApplicationInfo and the app's own copy are both updated, so
        // code that reads meta-data through either one sees the same values.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        for (ApplicationInfo ai : new ApplicationInfo[]{info, app.getApplicationInfo()}) {
            // A package with no meta-data yet gets an empty Bundle, so a first put or remove has
            // something to work on.
            if (ai.metaData == null) {
                ai.metaData = new Bundle();
            }
            if (value == null) {
                ai.metaData.remove(key);
            } else {
                ai.metaData.putString(key, value);
            }
        }
    }

    /**
     * Signs the seeded user in through the SDK's sign-in, launches the SDK from the game as the
     * game does and starts the HomeActivity it asked for (see startHome(Intent)).
     */
    public HomeActivity startHome() {
        return startHome("lana", "lana-pass");
    }

    /**
     * The game that signed in is the one that calls launch, and the intent launch started is
     * passed on; if launch started something other than Home, startHome(Intent) receives that
     * intent instead.
     */
    public HomeActivity startHome(String username, String password) {
        TestGameActivity game = signIn(username, password);
        Lanravo.launch(game);
        shadowOf(Looper.getMainLooper()).idle();
        return startHome(shadowOf(game).getNextStartedActivity());
    }

    /** Signs the seeded user lana in through the SDK's sign-in, from the game's activity. */
    public TestGameActivity signIn() {
        return signIn("lana", "lana-pass");
    }

    public TestGameActivity signIn(String username, String password) {
        TestGameActivity game = Robolectric.buildActivity(TestGameActivity.class).setup().get();
        // The lambda needs an effectively final holder. Only the success callback sets it and the
        // failure callback does nothing, so a failed sign-in shows up as waitFor's timeout.
        AtomicBoolean signedIn = new AtomicBoolean();
        LoginUtil.getInstance(game).login(username, password, () -> signedIn.set(true), () -> { }, true);
        waitFor(signedIn::get);
        return game;
    }

    /**
     * Starts HomeActivity with this intent and waits for the React context and the bundle check's
     * blocking dialog (no signed bundle here), behind which the test goes on.
     */
    public HomeActivity startHome(Intent intent) {
        // setup() runs create, start and resume before the waiting below.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Home counts as ready only when both hold: the React context exists and the fragment
        // tagged GeneralAlertDialog.TAG has been added.
        waitFor(() -> home.getReactInstanceManager().getCurrentReactContext() != null
                && home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null);
        return home;
    }

    /** Runs the main looper until the condition holds (server answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition gets 15 seconds of wall-clock time before the test fails.
        long deadline = System.currentTimeMillis() + 15000;
        // Each round runs whatever the main looper has queued and then sleeps 10 ms, so callbacks
        // posted from other threads get a chance to arrive.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the condition");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds also runs the work that was posted alongside the
        // result that satisfied it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JavaScript object or array as the bridge hands it to a native method, from JSON. */
    public static <T> T js(String json) {
        return (T) js(JsonParser.parseString(json));
    }

    /**
     * Builds the value recursively and sorts each child by its Java type. For example,
     * {"n":3,"s":null} gives a map with n as the double 3.0 and s as an explicit null.
     */
    private static Object js(JsonElement json) {
        if (json.isJsonObject()) {
            WritableMap map = Arguments.createMap();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Object v = js(e.getValue());
                if (v instanceof WritableMap) map.putMap(e.getKey(), (WritableMap) v);
                else if (v instanceof WritableArray) map.putArray(e.getKey(), (WritableArray) v);
                else if (v instanceof Double) map.putDouble(e.getKey(), (Double) v);
                else if (v instanceof Boolean) map.putBoolean(e.getKey(), (Boolean) v);
                else if (v != null) map.putString(e.getKey(), (String) v);
                else map.putNull(e.getKey());
            }
            return map;
        }
        if (json.isJsonArray()) {
            WritableArray array = Arguments.createArray();
            for (JsonElement e : json.getAsJsonArray()) {
                Object v = js(e);
                if (v instanceof WritableMap) array.pushMap((WritableMap) v);
                else if (v instanceof WritableArray) array.pushArray((WritableArray) v);
                else if (v instanceof Double) array.pushDouble((Double) v);
                else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
                else if (v != null) array.pushString((String) v);
                else array.pushNull();
            }
            return array;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        // Numbers are checked first, then booleans, and everything else is read as a string; a
        // quoted "5" stays a String because it is not a JSON number.
        return p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    /**
     * The array must hold Class and name pairs. A name the class does not declare throws out of
     * before(), which fails the test before it starts.
     */
    private static void resetStatics(Object... classAndField) throws Exception {
        for (int i = 0; i < classAndField.length; i += 2) {
            Field field = ((Class<?>) classAndField[i]).getDeclaredField((String) classAndField[i + 1]);
            field.setAccessible(true);
            // Only primitive boolean fields get a typed default (false); every other field is set
            // to null, and setting null on another primitive type would throw.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** The host game's activity, as a game declares it in lanravo_game_activity. */
    public static class TestGameActivity extends LanravoActivity {
    }

    /** The last event of that name the native side emitted to JavaScript. */
    public static DeviceEventManagerModule.Event event(String name) {
        // The loop never stops early, so the last matching event wins; the result is null when
        // nothing of that name was emitted.
        DeviceEventManagerModule.Event found = null;
        for (DeviceEventManagerModule.Event e : DeviceEventManagerModule.getEmittedEvents()) {
            if (e.name.equals(name)) {
                found = e;
            }
        }
        return found;
    }

    /** Makes the device online or offline, as a connectivity change would. */
    public static void setConnected(ConnectivityManager cm, boolean connected) {
        // The device reports an available Wi-Fi network whose detailed and coarse states are both
        // CONNECTED or both DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}

/*
 * Drives the SDK's React native modules the way the JavaScript bridge does, against a home
 * activity that the TestHost rule starts with its own test server behind it. Each test starts the
 * home screen, takes modules from its current React context and passes callbacks that store their
 * argument arrays in one shared reference. answered() blocks until a callback has filled that
 * reference, returns one argument and clears it, so each answer must be read before the next
 * call's answer is awaited. Expected values come from server settings, stored preferences,
 * Robolectric shadows of Android services and a local contacts provider.
 */
package com.lanravo.react;

import static com.lanravo.TestHost.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.SingletonBus;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.TestEvents;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's React modules, called as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    /**
     * Gives each test a fresh host: the app, a test server whose settings can be set before start,
     * and startHome().
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Set only by start(); module() reads it, so each test must call start() before module().
     */
    private HomeActivity home;
    /**
     * Argument array of the latest callback, or null; answered() resets it to null so the next
     * wait sees only a new answer.
     */
    private final AtomicReference<Object[]> answer = new AtomicReference<>();

    /**
     * Launches the home screen first, because the React context that holds the modules exists only
     * once home is running.
     */
    private <T extends NativeModule> T start(Class<T> module) {
        home = host.startHome();
        return module(module);
    }

    /**
     * Returns the instance that the running React context registered, so state set through one
     * module is visible through the others.
     */
    private <T extends NativeModule> T module(Class<T> module) {
        return home.getReactInstanceManager().getCurrentReactContext().getNativeModule(module);
    }

    /**
     * Waits for any answer, then clears it while reading; i picks the callback argument, e.g.
     * index 1 for the user manager's getUserId, whose second argument carries the id.
     */
    private Object answered(int i) {
        TestHost.waitFor(() -> answer.get() != null);
        Object value = answer.getAndSet(null)[i];
        return value;
    }

    @Test
    public void constantsLocaleCountriesDeviceFilesAndTheme() {
        // Set before start so the settings the home screen loads include it; CUSTOM_THEME_URL here
        // and customThemeURL below both echo this value.
        host.server.setSetting("theme.customThemeUrl", "http://theme.example/t");
        LanravoModule lanravo = start(LanravoModule.class);
        Map<String, Object> constants = lanravo.getConstants();
        assertEquals(Locale.getDefault().getLanguage(), constants.get("Locale"));
        assertEquals("1", ((Map<?, ?>) constants.get("App")).get("GameId"));
        assertEquals("deposit", ((Map<?, ?>) constants.get("Kochava")).get("Deposit"));
        assertEquals("http://theme.example/t", constants.get("CUSTOM_THEME_URL"));

        // The constant above is the language code (e.g. "en"), while this callback answers the
        // display name (e.g. "English").
        lanravo.getLocale(args -> answer.set(args));
        assertEquals(Locale.getDefault().getDisplayLanguage(), answered(0));
        lanravo.getISOCountries(args -> answer.set(args));
        ReadableArray countries = ((ReadableMap) answered(0)).getArray("countries");
        assertEquals(Locale.getISOCountries().length, countries.size());
        // Robolectric's network has no type name; a device's says e.g. WIFI.
        ReflectionHelpers.setField(((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo(), "mTypeName", "WIFI");
        // Called after the network type name is set, so the device info the module builds has a
        // type to read.
        lanravo.fetchDynamicDeviceInfo(args -> answer.set(args));
        assertEquals(Build.MODEL, ((ReadableMap) answered(0)).getString("model"));
        // A bundled asset name answers true and an unknown name answers false, each through the
        // same callback.
        lanravo.doesFileExistAtPath("bg_app@2x.png", args -> answer.set(args));
        assertEquals(true, answered(0));
        lanravo.doesFileExistAtPath("no_such_SKZ.png", args -> answer.set(args));
        assertEquals(false, answered(0));

        LanravoAPIManagerModule api = module(LanravoAPIManagerModule.class);
        assertEquals(LanravoAPIManagerModule.kSKZRetryPromptAction, ((Map<?, ?>) api.getConstants().get("OnError")).get("promptRetry"));
        assertEquals(Build.VERSION.SDK_INT, api.getConstants().get("OSVersion"));
        // The access token answered is the one in the grant that the host stored in
        // LanravoPreferences when signing in.
        api.fetchAuthCredential(args -> answer.set(args));
        assertEquals(LanravoPreferences.instance(home).getGrant().accessToken, answered(0));

        ReactStyleManagerModule style = module(ReactStyleManagerModule.class);
        assertTrue(((String) style.getConstants().get("ThemeJSON")).contains("sheetStyles"));
        style.fetchAssetURLs(args -> answer.set(args));
        assertEquals("http://theme.example/t", ((ReadableMap) answered(0)).getString("customThemeURL"));
    }

    @Test
    public void userIdBalanceRefreshPasswordAnalyticsAndWelcomeBack() {
        LanravoModule lanravo = start(LanravoModule.class);
        ReactUserManagerModule users = module(ReactUserManagerModule.class);
        // Only the second callback is recorded, and it carries the id at index 0, unlike the user
        // manager's callback below.
        lanravo.getUserId(args -> { }, args -> answer.set(args));
        assertEquals("1", answered(0));
        users.getUserId(args -> answer.set(args));
        assertEquals("1", answered(1));

        LanravoUserPreferences prefs = LanravoUserPreferences.instance(home);
        // The second argument becomes the stored Z balance at once: 7 here.
        lanravo.updateUserBalance(1.5, 7, 0);
        assertEquals(7, prefs.getUser().getZBalance());
        // Refetches the user, which replaces the local 7; the wait ends once the stored balance
        // reads 500.
        lanravo.updateNativeUser();
        TestHost.waitFor(() -> prefs.getUser().getZBalance() == 500);

        // The account must exist in AccountAuthController first, because updateUserPassword
        // changes a saved account's credential.
        AccountAuthController.getInstance(home).addAccount(prefs.getUser(), "lana-pass");
        lanravo.updateUserPassword("lana", "new-pass");
        users.getUserPass(args -> answer.set(args));
        assertEquals("new-pass", answered(1));

        // TrackManager records this as "deposit_amount:9.99"; the StoreOpened attributes are read
        // back from the analytics events by type.
        lanravo.trackEvent("deposit", "9.99");
        users.trackEventForUser("StoreOpened", js("{\"tab\":\"cash\"}"), js("{\"count\":2}"));
        assertTrue(TestEvents.sent().contains("deposit_amount:9.99"));
        assertEquals("cash", TestEvents.attributes("StoreOpened").get("tab"));

        // SingletonBus is shared by every test, so the listener is unregistered as soon as the
        // summary has arrived.
        AtomicReference<MatchSummaryEvent> summary = new AtomicReference<>();
        Object listener = new Object() {
            @Subscribe
            public void on(MatchSummaryEvent e) {
                summary.set(e);
            }
        };
        SingletonBus.INSTANCE.register(listener);
        // One match joined on the test server plus the prize map; the posted summary's totalZ is
        // the zPrize 36 and its first match keeps tournament id "10".
        lanravo.displayWelcomeBackResults(js("[" + host.server.joinMatch("1", "10") + "]"),
                js("{\"cashPrize\":1.8,\"zPrize\":36,\"ticketzPrize\":0}"));
        TestHost.waitFor(() -> summary.get() != null);
        SingletonBus.INSTANCE.unregister(listener);
        assertEquals(36, summary.get().totalZ);
        assertEquals("10", summary.get().matches.get(0).getTournamentId());
    }

    @Test
    public void deviceContactsCognitoValuesUnfinishedGameAlarmAndTheCoinShower() {
        // Registered under the contacts authority before start, so the module's contact queries
        // reach the Contacts provider below.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        host.server.setSetting("theme.customThemeUrl", host.server.getBaseUrl() + "/theme");
        LanravoModule lanravo = start(LanravoModule.class);
        lanravo.getDeviceContacts(args -> answer.set(args));
        // The contact list is the callback's second argument; the display name "Ann Marie Lee"
        // comes back as first name "Ann" and last name "Lee".
        ReadableMap contact = ((ReadableArray) answered(1)).getMap(0);
        assertEquals("Ann", contact.getString("first_name"));
        assertEquals("Lee", contact.getString("last_name"));
        assertEquals("555-0100", contact.getArray("phone_numbers").getString(0));
        assertEquals("ann@example.com", contact.getArray("emails").getString(0));

        // After syncing, a value set for a key is answered unchanged by the getter for the same
        // key.
        lanravo.syncCognitoValues();
        lanravo.setCognitoKeyToValue("sound", "off");
        lanravo.getCognitoValueForKey("sound", args -> answer.set(args));
        assertEquals("off", answered(0));

        // Only the existence of a scheduled alarm is checked, not its time.
        lanravo.scheduleUnfinishedGameNotification(60);
        assertTrue(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);

        // Counts ImageViews added under the home screen's frame parent; a coinCount of 3 must add
        // three before the wait ends.
        ViewGroup parent = home.findViewById(R.id.frame_parent_layout);
        AtomicInteger coins = new AtomicInteger();
        parent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parentView, View child) {
                coins.addAndGet(child instanceof ImageView ? 1 : 0);
            }

            @Override
            public void onChildViewRemoved(View parentView, View child) {
            }
        });
        lanravo.showCoinShower(js("{\"coinCount\":3,\"startPoint\":{\"x\":10,\"y\":10},"
                + "\"endPoint\":{\"x\":200,\"y\":40},\"endSize\":{\"width\":20,\"height\":20}}"));
        TestHost.waitFor(() -> coins.get() == 3);
    }

    @Test
    public void versusJoinShowsTheUnseenTutorialThenStartsTheGameAndSeedsTheRandom() {
        // With a tutorial image set, joining shows the tutorial first instead of starting the game
        // directly.
        host.server.setSetting("tutorial_image_url", "http://example.com/tutorial.png");
        ReactVersusManagerModule versus = start(ReactVersusManagerModule.class);
        ReadableMap matchMap = js(host.server.joinMatch("1", "10").toString());
        ReadableMap tournament = js("{\"id\":\"10\",\"z\":true,\"z_fee\":20}");
        // Seeds the shared random from the joined match, so it yields the same next number as a
        // fresh LanravoRandom built from that match.
        versus.seedRandomForJoin(matchMap);
        Match match = Match.createFromReadableMap(matchMap);
        assertEquals(new LanravoRandom(match).nextInt(1000), LanravoRandomUtils.getInstance(null).getRandom().nextInt(1000));
        // The answer array is built by hand so answered(0) reads "resolved" when the replay step
        // resolves.
        versus.activateReplayForJoinIfNeeded(true, value -> answer.set(new Object[]{"resolved"}));
        assertEquals("resolved", answered(0));

        // The join posts its fragment work to the main looper, so the looper is idled before the
        // fragment is looked up.
        versus.passControlToPublisherForJoin(tournament, matchMap);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tutorial = home.getSupportFragmentManager().findFragmentByTag("TUTORIAL_FRAGMENT");
        assertTrue(String.valueOf(tutorial), tutorial instanceof GameTutorialFragment);
        // While the tutorial is on screen no game activity has been started yet.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Dismissing the tutorial sets the current match, starts the game activity with the
        // start-match extra and finishes home.
        tutorial.getView().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(match.getId(), LanravoContext.getCurrentMatch().getId());
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(TestHost.TestGameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, false));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theLocationCallbackRunsOnceWhenAFixArrives() throws Exception {
        ReactVersusManagerModule versus = start(ReactVersusManagerModule.class);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Without an enabled network provider there is no source for the fix simulated below.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AtomicInteger calls = new AtomicInteger();
        versus.startLocationManager(js("{}"), args -> calls.incrementAndGet());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Thread.sleep(1500); // past the 1 s timer
        // Exactly one call after the wait checks both that the fix reached the callback and that
        // no later call followed it.
        assertEquals(1, calls.get());
    }

    @Test
    public void theSpotlightAnswersATouchInsideItsCutOutOnly() {
        start(LanravoModule.class);
        ViewManager manager = home.getReactInstanceManager().getViewManagers().stream()
                .filter(m -> m.getName().equals("RNSpotlightMaskedView")).findFirst().get();
        ReactApplicationContext context = (ReactApplicationContext) home.getReactInstanceManager().getCurrentReactContext();
        SpotlightMaskedView mask = ((SpotlightMaskedViewManager) manager).createViewInstance(new ThemedReactContext(context, home));
        View target = new View(home);
        target.setId(5);
        mask.setId(7);
        // The target spans x 40 to 140 and y 200 to 260 in pixels; the full-size mask over it cuts
        // out the view with id 5.
        FrameLayout screen = new FrameLayout(home);
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(100, 60);
        at.leftMargin = 40;
        at.topMargin = 200;
        screen.addView(target, at);
        screen.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0)).addView(screen);
        ((SpotlightMaskedViewManager) manager).setMaskRef(mask, 5);
        ((SpotlightMaskedViewManager) manager).setMaskCornerRadius(mask, 4);
        ((SpotlightMaskedViewManager) manager).setInsets(mask, js("{\"top\":10,\"bottom\":0,\"left\":0,\"right\":0}"));
        // Script may leave sides out: the same cut-out from the top alone.
        ((SpotlightMaskedViewManager) manager).setInsets(mask, js("{\"top\":10}"));
        // Runs queued main-thread work, including layout, so the mask knows its target's position
        // before any touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float density = home.getResources().getDisplayMetrics().density;

        LanravoModule lanravo = module(LanravoModule.class);
        // Points are divided by density because the module takes them in dp; y 205 is inside the
        // target but above the cut-out's inset top.
        lanravo.onSpotlightMaskTouch(7, js("{\"x\":" + 60 / density + ",\"y\":" + 205 / density + "}"), false, args -> answer.set(args));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer.get()); // above the inset top of the cut-out
        // A missed touch neither answers nor marks the call-to-action as touched.
        assertFalse(mask.didTouchCTA());
        // y 230 lies inside the cut-out, so this touch answers and marks the call-to-action.
        lanravo.onSpotlightMaskTouch(7, js("{\"x\":" + 60 / density + ",\"y\":" + 230 / density + "}"), false, args -> answer.set(args));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer.get() != null && mask.didTouchCTA());
    }

    /** The device's contacts: one person with a phone number and an email. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers a people query with one row, id "7"; any other URI gets one DATA1 row, the phone
         * number for the phone URI and the email otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                people.addRow(new Object[]{"7", "Ann Marie Lee"});
                return people;
            }
            MatrixCursor data = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
            data.addRow(new Object[]{uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "555-0100" : "ann@example.com"});
            return data;
        }

        /**
         * Returning true marks the provider as created, so Robolectric can register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

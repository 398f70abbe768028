/*
 * Robolectric tests of HomeActivity, the SDK's React-based home screen, driven through TestHost
 * the way a host game opens it. Each test first prepares server data through host.server so that
 * Home finds it when it starts. The tests then check several areas of the screen: the React root
 * and its native modules and view managers, launch options taken from intent extras, and opening a
 * replay screen from an intent. They also cover back navigation, the volume-key debug menu, the
 * drawer's rows and badges, and rows that server settings hide. rootView reads the ReactRootView
 * that Home puts into its react_container.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoAPIManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.ReactUserManagerModule;
import com.lanravo.util.ExtraDimensionsModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LoginUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void opensFromTheGameBehindTheBundleCheckAndStoresTheServersSettings() {
        TestHost.TestGameActivity game = host.signIn();
        // The setting is stored on the server before launch, so the settings that Home fetches
        // include it when the wait below checks the preferences.
        host.server.setSetting("playerChat.enabled", "TRUE");
        Lanravo.launch(game);
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity home = host.startHome(shadowOf(game).getNextStartedActivity());

        ReactRootView root = (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
        assertEquals("LanravoSDK", root.getJSModuleName());
        // A plain launch from the game sets no extras, so the root starts with no app properties.
        assertNull(root.getAppProperties());
        ReactInstanceManager manager = root.getReactInstanceManager();
        ReactContext context = manager.getCurrentReactContext();
        // Modules are looked up by class; asSubclass throws if any of the listed classes is not a
        // NativeModule.
        for (Class<?> module : new Class<?>[]{LanravoModule.class, LanravoAPIManagerModule.class, ReactStyleManagerModule.class,
                ReactUserManagerModule.class, ExtraDimensionsModule.class, UIManagerModule.class}) {
            assertNotNull(module.getName(), context.getNativeModule(module.asSubclass(com.facebook.react.bridge.NativeModule.class)));
        }
        List<String> views = manager.getViewManagers().stream().map(ViewManager::getName).collect(Collectors.toList());
        assertTrue(views.toString(), views.contains("RNSpotlightMaskedView") && views.contains("DirectedScrollView"));
        // The DisplayWelcomeBack event carries the signed-in user's id as a string in a
        // WritableMap.
        assertEquals("1", ((WritableMap) TestHost.event("DisplayWelcomeBack").data).getString("userId"));

        // Home stays behind this blocking dialog for every test, as startHome waits for it.
        DialogFragment block = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        assertTrue(block.getDialog().isShowing());
        assertEquals(home.getString(R.string.skz_block_unverified_code_title),
                ((TextView) block.getDialog().findViewById(R.id.skz_error_title)).getText().toString());

        LanravoPreferences prefs = LanravoPreferences.instance(home);
        // All four must hold together: the setting copied into preferences, replay settings
        // present, at least one ad unit, and the server's first user at two checkins.
        TestHost.waitFor(() -> "TRUE".equals(prefs.getSettings().get("playerChat.enabled"))
                && prefs.getReplaySettings() != null && prefs.getMopubAdUnits().length > 0
                && host.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("checkins").getAsInt() == 2);
        assertEquals("replays", prefs.getReplaySettings().getApplicationName());
    }

    @Test
    public void launchOptionsWelcomeAnSsoUserAndStartTheFirstMatch() {
        host.signIn();
        // After the first run, with its first match's tournament (the first Home of the process).
        String tournament = "{\"id\":\"11\",\"z\":true}";
        // The intent is built directly rather than taken from launch, so the two FTUE extras are
        // the only launch options that Home receives.
        HomeActivity home = host.startHome(new Intent(host.app, HomeActivity.class)
                .putExtra(HomeActivity.BEGIN_FTUE_MATCH, true).putExtra(HomeActivity.FTUE_TOURNAMENT, tournament));
        // The extras come back as the root's app properties, with the tournament JSON passed
        // through unchanged.
        Bundle options = rootView(home).getAppProperties();
        assertTrue(options.getBoolean("shouldLaunchFTUE"));
        assertEquals(tournament, options.getString("ftueTournament"));

        // The call starts another Home from this one; that intent is read from this Home's shadow
        // and started so its launch options can be checked.
        LoginUtil.launchHomeAfterSignInNoFtue(home, false, false, true);
        home = host.startHome(shadowOf(home).getNextStartedActivity());
        assertTrue(rootView(home).getAppProperties().getBoolean("shouldWelcomeSSOUser"));
    }

    @Test
    public void aCustomReplayIntentOpensThoseReplays() {
        HomeActivity first = host.startHome();
        // The server returns the joined match as JSON, which is read with the SDK's own Gson into
        // the model sent with the intent.
        Match match = Lanravo.GSON.fromJson(host.server.joinMatch("1", "10"), Match.class);
        ArrayList<Player> players = new ArrayList<>(match.getPlayers());
        // As EventScoreboardViewHolder asks for it: players and type 322, no score.
        Intent plow = new Intent(first, HomeActivity.class).putParcelableArrayListExtra(HomeActivity.PLOW_PLAYERS, players)
                .putExtra(HomeActivity.PLOW_TYPE, HomeActivity.SHOW_CUSTOM_REPLAY).putExtra(HomeActivity.PLOW_MATCH, match);
        HomeActivity home = host.startHome(plow);

        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        assertTrue(String.valueOf(shown), shown instanceof WatchReplayFragment);
        // The replay screen receives the match's two players unchanged in its players argument.
        assertEquals(2, shown.getArguments().getParcelableArrayList("players").size());
        // Once the request has been handled, PLOW_TYPE has been removed from the activity's
        // intent.
        assertFalse(home.getIntent().hasExtra(HomeActivity.PLOW_TYPE));
    }

    @Test
    public void backPopsAPushedScreenThenTheReactSideGetsItAndExitReturnsToTheGame() {
        // This meta-data names the activity that exiting Home starts, here the test game.
        host.setMetaData("lanravo_exit_activity", TestHost.TestGameActivity.class.getName());
        HomeActivity home = host.startHome();
        home.navigateTo(new FriendsFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FriendsFragment);

        // The first back press only pops the pushed fragment; the empty container and the
        // HomeScreenDidAppear event show that control went back to the React screen.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.contents_container));
        assertNotNull(TestHost.event("HomeScreenDidAppear"));
        assertFalse(home.isFinishing());

        // With nothing pushed, back is passed to JavaScript as hardwareBackPress, and Home
        // finishes only after the looper advances by up to 300 ms.
        home.onBackPressed();
        assertNotNull(TestHost.event("hardwareBackPress"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(home.isFinishing());
        assertEquals(TestHost.TestGameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theVolumeKeySequenceOpensTheDebugMenuWhosePushAndLoggingWork() {
        HomeActivity home = host.startHome();
        // Eight key-up events in this exact order, up, up, down, down, up, down, up, down, open
        // the debug menu.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment debug = home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        assertTrue(String.valueOf(debug), debug instanceof DebugMenuFragment);

        // The loop drains every service already started, so the next one read is the one that the
        // register row starts.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // drop the services Home started itself
        }
        debug.getView().findViewById(R.id.debug_menu_register).performClick();
        Intent register = shadowOf(host.app).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), register.getComponent().getClassName());
        // The service is run in the test's thread with onStart, and waitFor then pumps the looper
        // until the server stores the token.
        Robolectric.buildIntentService(PushRegistrationService.class, register).create().get().onStart(register, 1);
        TestHost.waitFor(() -> host.server.state().getAsJsonArray("push_tokens").size() == 1);
        assertEquals(register.getStringExtra(PushRegistrationService.EXTRA_PUSH_TOKEN),
                host.server.state().getAsJsonArray("push_tokens").get(0).getAsJsonObject().get("token").getAsString());

        debug.getView().findViewById(R.id.debug_menu_toggle_logging).performClick();
        // The checks show that, after one click, logging is on and a toast says so.
        assertTrue(LanravoPreferences.instance(home).getLoggingStatus());
        assertEquals("Logging enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerRowsOpenTheirScreensWithBadges() {
        host.server.setSetting("playerChat.enabled", "TRUE");
        // This gives user 1 one unread support message, which is the count the help badge shows.
        host.server.addUnreadSupportMessage("1");
        // Allowing exit keeps the exit row visible for the click at the end of this test.
        host.setMetaData("lanravo_allow_exit", "true");
        HomeActivity home = host.startHome();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
        TextView trophies = home.findViewById(R.id.achievements_badge_text);
        TextView help = home.findViewById(R.id.help_badge_text);
        // The badges are filled in from server answers after the drawer opens, so their visibility
        // is waited for and not read at once.
        TestHost.waitFor(() -> trophies.getVisibility() == View.VISIBLE && help.getVisibility() == View.VISIBLE);
        assertEquals("1", trophies.getText().toString());
        assertEquals("1", help.getText().toString());

        // Pairs of drawer row id and the fragment class that each click should place in the
        // contents container.
        Object[][] rows = {{R.id.menu_profile, ProfileFragment.class}, {R.id.menu_achievements, AchievementsFragment.class},
                {R.id.menu_friends, FriendsFragment.class}, {R.id.menu_account, MyAccountFragment.class}, {R.id.menu_help, HelpFragment.class}};
        for (Object[] row : rows) {
            home.findViewById((Integer) row[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(row[1], home.getSupportFragmentManager().findFragmentById(R.id.contents_container).getClass());
        }

        // The chat row shows no fragment; it emits ShowChatMenu for the React side.
        home.findViewById(R.id.menu_chat).performClick();
        assertNotNull(TestHost.event("ShowChatMenu"));

        home.findViewById(R.id.menu_legal).performClick();
        // The legal row asks for confirmation first, and only the positive button opens the legal
        // URL as an ACTION_VIEW intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent legal = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals(home.getString(R.string.legal_dialog_url), legal.getDataString());

        home.findViewById(R.id.menu_exit).performClick();
        // Exiting from the drawer also finishes after a delay, which is covered by advancing the
        // looper 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerHidesFriendsChatAndExitUnlessAllowed() {
        // With virtual_currency_only set on the server and no lanravo_allow_exit meta-data, the
        // friends, chat and exit rows are all hidden.
        host.server.setSetting("virtual_currency_only", "true");
        HomeActivity home = host.startHome();
        for (int row : new int[]{R.id.menu_friends, R.id.menu_chat, R.id.menu_exit_frame}) {
            assertEquals(View.GONE, home.findViewById(row).getVisibility());
        }
    }

    static ReactRootView rootView(HomeActivity home) {
        return (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
    }
}

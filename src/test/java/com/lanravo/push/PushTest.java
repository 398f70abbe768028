/*
 * Tests the push path. Registration runs through PushRegistrationService and is checked in the
 * host server's push_tokens. Incoming messages go to PushListenerService, which may rebroadcast
 * them, drop them or start PushRoutingService. Routing then posts a tray notification, shows an
 * in-app banner on home, or holds the push until home resumes. Started services do not run on
 * their own here, so each test pops every start with runStartedService and runs it until it stops
 * itself.
 */
package com.lanravo.push;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LoginUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TestHost host = new TestHost();

    /** Signs the seeded user in; the sign-in screen then closes, so no activity is in front. */
    private void signIn() {
        AtomicBoolean done = new AtomicBoolean();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Only the first callback sets done, and the wait below blocks until the login has
        // finished on the server.
        LoginUtil.getInstance(screen.get()).login("lana", "lana-pass", () -> done.set(true), () -> { }, false);
        TestHost.waitFor(done::get);
        screen.pause().stop().destroy();
    }

    /** Firebase hands the service a push: sender "from" plus string data. */
    private void deliverPush(String... data) {
        Intent delivery = new Intent().putExtra("from", "123456");
        // The arguments are key, value pairs, so i steps by two. For example ("gameId", "1",
        // "title", "Hi") yields the extras gameId=1 and title=Hi. An odd count would read past the
        // end of the array and throw.
        for (int i = 0; i < data.length; i += 2) {
            delivery.putExtra(data[i], data[i + 1]);
        }
        // Flags 0 and start id 1 hand the intent to onStartCommand, as a real delivery would.
        Robolectric.buildService(PushListenerService.class, delivery).create().startCommand(0, 1);
    }

    /** Runs the service the code started last, as the platform would, until it stops itself. */
    private void runStartedService(Class<? extends Service> type) {
        // Takes the next queued start off the shadow's queue, so each call consumes exactly one
        // start, in the order the code made them.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The service may finish its work off the main thread, so the helper polls until stopSelf
        // has been called.
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pushTokenIsSentForTheStoredUser() {
        // The registration service runs before sign-in, but the server stores no token because
        // there is no user yet.
        Lanravo.registerPushToken(host.app, "before-sign-in");
        runStartedService(PushRegistrationService.class);
        assertEquals(0, host.server.state().getAsJsonArray("push_tokens").size());

        signIn();
        Lanravo.registerPushToken(host.app, "game-token");
        runStartedService(PushRegistrationService.class);
        // A token refresh through PushIDListenerService starts registration again, this time with
        // Firebase's own token, so a second started service has to be run.
        Robolectric.buildService(PushIDListenerService.class).create().startCommand(0, 1);
        runStartedService(PushRegistrationService.class);

        JsonArray tokens = host.server.state().getAsJsonArray("push_tokens");
        // The tokens appear in registration order: the explicit one first, then Firebase's, tied
        // to user id "1".
        assertEquals(2, tokens.size());
        assertEquals("game-token", tokens.get(0).getAsJsonObject().get("token").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.get(1).getAsJsonObject().get("token").getAsString());
        assertEquals("1", tokens.get(1).getAsJsonObject().get("user_id").getAsString());
    }

    @Test
    public void aLanravoPushForThisGameIsRoutedAndOthersAreRebroadcast() {
        // Before sign-in, even a matching push starts no routing. The same holds after sign-in
        // while push is disabled.
        deliverPush("sender", "lanravo", "gameId", "1", "title", "Hi");
        assertNull(shadowOf(host.app).getNextStartedService());
        signIn();
        LanravoPreferences.instance(host.app).setPushEnabled(false);
        deliverPush("sender", "lanravo", "gameId", "1", "title", "Hi");
        assertNull(shadowOf(host.app).getNextStartedService());
        LanravoPreferences.instance(host.app).setPushEnabled(true);

        // A sender outside the handled ones is rebroadcast with the PUSH_MESSAGE action, and its
        // extras are copied onto the broadcast.
        deliverPush("sender", "other-sdk", "offer", "42");
        Intent broadcast = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", broadcast.getAction());
        assertEquals("42", broadcast.getStringExtra("offer"));

        // The "lanravo-platform" sender is routed too, and the showLeaderboards deep link is
        // parsed into Navigation.LEADERBOARD.
        deliverPush("sender", "lanravo-platform", "gameId", "1", "title", "League over", "message", "See the winners",
                "deepLinkUrl", "lanravo://showLeaderboards");
        Intent routing = shadowOf(host.app).getNextStartedService();
        PushMessage push = routing.getParcelableExtra(PushRoutingService.EXTRA_PUSH_MSG);
        assertEquals(PushRoutingService.class.getName(), routing.getComponent().getClassName());
        assertEquals("League over", push.title);
        assertEquals(PushMessage.Navigation.LEADERBOARD, push.navigation);
    }

    @Test
    public void aPushForAnotherGameIsDropped() {
        signIn();
        // Game id 2 does not match the id 1 accepted above, so the push is dropped and no service
        // starts.
        deliverPush("sender", "lanravo", "gameId", "2", "title", "Your turn", "deepLinkUrl", "lanravo://matchSelect");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void withNoScreenInFrontThePushGoesToTheTrayAndSetsTheBadge() {
        // The badge broadcast names the launcher class, which the test declares here as
        // TestGameActivity.
        declareLauncher();
        signIn();
        deliverPush("sender", "lanravo", "gameId", "1", "title", "Trophy won", "badge", "3", "deepLinkUrl", "lanravo://showTrophies");
        // signIn leaves no activity in front, so routing posts to the tray instead of showing a
        // banner.
        runStartedService(PushRoutingService.class);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Trophy won", shadowOf(notification).getContentTitle());
        // Tapping the notification opens HomeActivity with the parsed push attached, and
        // showTrophies maps to TROPHY.
        Intent home = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        PushMessage push = home.getParcelableExtra(PushRoutingService.EXTRA_PUSH_MSG);
        assertEquals(PushMessage.Navigation.TROPHY, push.navigation);
        // The badge extra "3" becomes a BADGE_COUNT_UPDATE broadcast with the int 3 and the
        // launcher's class name.
        Intent badge = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(TestHost.TestGameActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void theUnfinishedGameAlarmPostsItsNotificationAndLaunchCancelsIt() {
        declareLauncher();
        new LanravoModule(new ReactApplicationContext(host.app)).scheduleUnfinishedGameNotification(60);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The argument of 60 must put the trigger at least 55000 ms ahead. That matches 60 s while
        // leaving 5 s of slack for the time between scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 55000);
        shadowOf(alarms).fireAlarm(alarm);
        // Firing the alarm delivers its intent, and idling runs the resulting work, which posts
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(host.app.getString(R.string.skz_unfinished_game_notification_title), shadowOf(notification).getContentTitle());
        assertEquals(TestHost.TestGameActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        new LanravoModule(new ReactApplicationContext(host.app)).scheduleUnfinishedGameNotification(60);
        // After rescheduling, launching the game through Lanravo.launch cancels the pending alarm,
        // so none remains.
        Lanravo.launch(Robolectric.buildActivity(TestHost.TestGameActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void withHomeInFrontTheBannerShowsThenGoesAndATapNavigates() {
        HomeActivity home = host.startHome();
        // Starting home registers Firebase's token, and that token is the first one stored.
        runStartedService(PushRegistrationService.class);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                host.server.state().getAsJsonArray("push_tokens").get(0).getAsJsonObject().get("token").getAsString());

        deliverPush("sender", "lanravo", "gameId", "1", "title", "Season ends soon", "deepLinkUrl", "lanravo://showLeaderboards");
        runStartedService(PushRoutingService.class);
        // The banner does not appear at once. It shows after DISPLAY_INTERVAL and is gone after a
        // further DISPLAY_LENGTH.
        assertNull(banner(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InAppNotification.DISPLAY_INTERVAL));
        assertEquals("Season ends soon", ((TextView) banner(home).getView().findViewById(R.id.skz_notification_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InAppNotification.DISPLAY_LENGTH));
        assertNull(banner(home));

        // The invite's screen replaces the one open, on home.
        home.findViewById(R.id.menu_help).performClick();
        // The help screen is open first, so the back stack count below shows whether the invite
        // screen replaced it or stacked on top.
        deliverPush("sender", "lanravo", "gameId", "1", "title", "Lana wants to play", "deepLinkUrl", "lanravo://showInviteFriend");
        runStartedService(PushRoutingService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InAppNotification.DISPLAY_INTERVAL));
        View root = banner(home).getView().findViewById(R.id.skz_notification_root);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, form a tap on the banner root. The banner then
        // removes itself and showInviteFriend opens FriendsFragment.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(home));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FriendsFragment);
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void withAnotherScreenInFrontThePushWaitsForHome() {
        HomeActivity home = host.startHome();
        runStartedService(PushRegistrationService.class);
        // Pausing home and building the video activity puts another screen in front. The push then
        // posts no tray notification and, even after DISPLAY_INTERVAL, shows no banner.
        getInstrumentation().callActivityOnPause(home);
        ActivityController<FullScreenVideoActivity> video = Robolectric.buildActivity(FullScreenVideoActivity.class).setup();
        deliverPush("sender", "lanravo", "gameId", "1", "title", "Your replay is ready");
        runStartedService(PushRoutingService.class);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InAppNotification.DISPLAY_INTERVAL));
        assertNull(banner(home));

        video.pause();
        getInstrumentation().callActivityOnResume(home);
        // Once home resumes, a plain idle without advancing the clock is enough for the held
        // banner to appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your replay is ready", ((TextView) banner(home).getView().findViewById(R.id.skz_notification_title)).getText().toString());
    }

    @Test
    public void theLauncherBadgeCountsUnreadSupportMessagesAndUnclaimedTrophies() {
        declareLauncher();
        host.server.addUnreadSupportMessage("1");
        host.server.addUnreadSupportMessage("1");
        HomeActivity home = host.startHome();
        // Two unread support messages for user "1" give a badge count of 2 when home starts.
        assertEquals(2, lastBadge());

        home.homeActivityIsAppearing(); // as on coming back to the home screen: the profile's unclaimed trophies are kept
        TestHost.waitFor(() -> home.findViewById(R.id.achievements_badge_text).getVisibility() == View.VISIBLE);
        getInstrumentation().callActivityOnPause(home);
        // Once the trophy badge is visible, pausing home broadcasts 3: the two messages plus the
        // unclaimed trophy.
        assertEquals(3, lastBadge());
    }

    private int lastBadge() {
        // Stays -1 when no badge broadcast was sent. The loop overwrites the count at each match,
        // so the latest broadcast wins.
        int count = -1;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private static InAppNotification banner(HomeActivity home) {
        // Banners are placed in frame_parent_layout, so any other fragment there, or none at all,
        // yields null.
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_parent_layout);
        return shown instanceof InAppNotification ? (InAppNotification) shown : null;
    }

    /** The host game's launcher activity, as its manifest declares it. */
    private void declareLauncher() {
        ComponentName game = new ComponentName(host.app, TestHost.TestGameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity and its MAIN/LAUNCHER filter with the shadow package manager, so
        // code that resolves the launcher finds TestGameActivity.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(game, filter);
    }
}

/*
 * Covers the player screens reached from Home's drawer and React routes: the profile's match
 * stream, live-event scoreboards, achievements and trophies, shoutouts, friends, leagues and the
 * promo-code congratulations. Each test first shapes the test host's server state, for example by
 * playing, cancelling or joining matches, failing or holding a request, or ending a league period,
 * and only then starts Home, so the screens load that state. Static helpers lay out RecyclerViews
 * at a fixed size until the expected row count appears, read texts and first list items, and idle
 * the main looper. Server results are checked through host.server.state(), and user(index) reads
 * players by position.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.model.Player;
import com.lanravo.react.LanravoModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Each test gets a new TestHost through the rule below, so server state does not carry over
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void profileShowsTheHeaderAndTheMatchStream() {
        // Sets up one finished match, one cancelled match and one match rival is still playing
        // after lana has scored, so the stream holds three rows: in progress, cancelled, loss.
        host.server.playMatch("11", 1500, 900);
        host.server.cancelMatch("11", 700);
        // lana has played this one, rival still plays.
        String playing = host.server.joinMatch("2", "11").get("id").getAsString();
        host.server.joinMatch("1", "11");
        host.server.submitScore("1", playing, new BigDecimal(800));
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        // Waits for all three stream rows to be laid out before reading them.
        RecyclerView stream = rows(home, R.id.skz_profile_stream, 3);
        TestHost.waitFor(() -> "lana".equals(text(home, R.id.skz_profile_name)));
        View inProgress = stream.getChildAt(0);
        // Expanding the in-progress row lists rival, whose score line joins the your-score label
        // with the in-progress text.
        inProgress.performClick();
        idle();
        View rivalPlaying = inProgress.<ViewGroup>findViewById(R.id.players).getChildAt(0);
        assertEquals("rival", ((TextView) rivalPlaying.findViewById(R.id.name)).getText().toString());
        assertEquals(home.getString(R.string.skz_your_score) + home.getString(R.string.skz_match_stream_game_in_progress),
                ((TextView) rivalPlaying.findViewById(R.id.score)).getText().toString());
        // Rows are fetched again after each click because expanding a row relays out the list and
        // can rebind its children.
        View cancelled = rows(home, R.id.skz_profile_stream, 3).getChildAt(1);
        assertEquals(home.getString(R.string.skz_cancelled), ((TextView) cancelled.findViewById(R.id.title)).getText().toString());
        cancelled.performClick();
        // Its tournament's fee comes before the next row is read, so no late relayout drops that row.
        TestHost.waitFor(() -> ((TextView) cancelled.findViewById(R.id.fee)).length() > 0);
        View row = rows(home, R.id.skz_profile_stream, 3).getChildAt(2);
        assertEquals(home.getString(R.string.skz_loss), ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        idle();
        ViewGroup players = row.findViewById(R.id.players);
        // The expanded loss row lists two players with rival first, and its replay button opens
        // WatchReplayFragment.
        assertEquals(2, players.getChildCount());
        assertEquals("rival", ((TextView) players.getChildAt(0).findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.launch_replay).performClick();
        idle();
        assertTrue(current(home) instanceof WatchReplayFragment);

        // The loser's play button is the rematch: the server makes it and the game starts.
        row.findViewById(R.id.launch_play).performClick();
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The rematch shows up in server state as a match with rematch set to true, and the game
        // activity is started.
        assertTrue(host.server.state().getAsJsonArray("matches").toString().contains("\"rematch\":true"));
        assertEquals(TestHost.TestGameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLiveEventRowOpensItsScoreboardWhichReplaysAndSellsEntries() {
        host.server.playLiveEvent();
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        // The live event is the only stream row; opening it shows a two-row scoreboard led by
        // rival with 1,500.
        rows(home, R.id.skz_profile_stream, 1).getChildAt(0).performClick();
        idle();
        RecyclerView board = rows(home, R.id.skz_event_scoreboard_list, 2);
        View first = board.getChildAt(0);
        assertEquals("rival", ((TextView) first.findViewById(R.id.skz_leader_name)).getText().toString());
        assertEquals("1,500", ((TextView) first.findViewById(R.id.event_score_label)).getText().toString());

        first.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.replayButton).performClick();
        // The replay dialog starts an activity whose intent carries the play type and the players,
        // with lana first and rival second.
        Intent plow = shadowOf(home).getNextStartedActivity();
        assertEquals(322, plow.getIntExtra(HomeActivity.PLOW_TYPE, 0));
        ArrayList<Player> replayed = plow.getParcelableArrayListExtra(HomeActivity.PLOW_PLAYERS);
        assertEquals("lana", replayed.get(0).getName());
        assertEquals("rival", replayed.get(1).getName());

        // The offers listed are the valid ones (Starter, Pro): Confirm buys the one picked.
        TestHost.waitFor(() -> home.findViewById(R.id.skz_event_scoreboard_buy).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.skz_event_scoreboard_buy).performClick();
        idle();
        Dialog purchase = ShadowDialog.getLatestDialog();
        ListView offers = purchase.findViewById(R.id.match_tiers);
        // Populating the shadow list builds its items without a real layout pass, so the count and
        // the item click below work.
        shadowOf(offers).populateItems();
        assertEquals(2, offers.getCount());
        // Picks the second of the two offers; after confirming, the entry appears in server state
        // and the player's cash is the asserted 22.5.
        shadowOf(offers).performItemClick(1);
        purchase.findViewById(R.id.confirm_purchase_button).performClick();
        TestHost.waitFor(() -> host.server.state().getAsJsonObject("entries").has("1"));
        assertEquals(10, host.server.state().getAsJsonObject("entries").getAsJsonObject("1").get("30").getAsInt());
        assertEquals(22.5, user(0).get("cash_balance").getAsDouble(), 0.001);
    }

    @Test
    public void achievementsTrophiesClaimTheEarnedTrophy() {
        HomeActivity home = host.startHome();
        openAchievements(home);
        tap(home.findViewById(R.id.achievements_menu_trophies_button));
        // Opening Trophies brings up a TrophyClaimedDialog before the list shows anything, and the
        // list stays empty until OK is pressed.
        TestHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment claimed = home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(claimed instanceof TrophyClaimedDialog);
        assertEquals(0, home.<RecyclerView>findViewById(R.id.skz_trophy_home_list).getAdapter().getItemCount());
        claimed.getView().findViewById(R.id.skz_trophy_ok).performClick();
        // Pressing OK claims the trophy on the server, and the wait ends once the player's ticketz
        // balance reaches 5.
        TestHost.waitFor(() -> user(0).get("ticketz_balance").getAsInt() == 5);
        // The list holds only the player's own trophies, marked earned.
        View row = rows(home, R.id.skz_trophy_home_list, 1).getChildAt(0);
        assertEquals("Welcome", ((TextView) row.findViewById(R.id.trophy_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.trophy_earned).getVisibility());
    }

    @Test
    public void achievementsOpenWithoutTheTrophyCountWhenTheProfileFailed() {
        // Fails the profile request once, so Achievements must still open, with the trophy badge
        // left invisible.
        host.server.failOnce("GET /api/users/*/profile");
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_achievements).performClick();
        idle();
        assertTrue(current(home) instanceof AchievementsFragment);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.achievements_menu_trophy_badge).getVisibility());
    }

    @Test
    public void achievementsTicketzOpensTheReactSide() {
        HomeActivity home = host.startHome();
        openAchievements(home);
        tap(home.findViewById(R.id.achievements_menu_ticketz_button));
        // Tapping the Ticketz button opens the Ticketz view by sending DisplayTicketz to React
        // instead of opening a native screen.
        assertTrue(TestHost.event("DisplayTicketz") != null);
    }

    @Test
    public void anAchievementsButtonOpensWhenTheFingerMovesSlightlyOnIt() {
        HomeActivity home = host.startHome();
        openAchievements(home);
        View ticketz = home.findViewById(R.id.achievements_menu_ticketz_button);
        // A one-pixel move between down and the click must not cancel the press, so the button
        // still sends DisplayTicketz.
        ticketz.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ticketz.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2, 2, 0));
        ticketz.performClick();
        idle();
        assertTrue(TestHost.event("DisplayTicketz") != null);
    }

    @Test
    public void anotherPlayersTrophiesShowTheirClaimedOnesWithMineMarked() {
        host.server.playMatch("10", 1500, 900);
        host.server.playMatch("10", 900, 1500);
        // Both players claim a trophy after the two matches; viewing rival's trophies through the
        // Profile route must show theirs as earned.
        host.server.claimTrophy("2", "1");
        host.server.claimTrophy("1", "1");
        HomeActivity home = host.startHome();
        // Passing user_id to the Profile route opens that player's profile rather than the
        // signed-in player's.
        WritableMap params = Arguments.createMap();
        params.putString("user_id", "2");
        home.gotoDestination("Profile", null, params);
        TestHost.waitFor(() -> "rival".equals(text(home, R.id.skz_profile_name)));
        home.findViewById(R.id.skz_profile_trophies_button).performClick();
        View row = rows(home, R.id.skz_trophy_recyclerview, 1).getChildAt(0);
        assertEquals("First Win", ((TextView) row.findViewById(R.id.trophy_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.trophy_earned).getVisibility());
        TestHost.waitFor(() -> "rival".equals(text(home, R.id.skz_trophies_other_user_name)));
    }

    @Test
    public void shoutoutsBuyOneWithZThenActivateAnOwnedOne() {
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        idle();
        home.findViewById(R.id.skz_profile_shoutouts).performClick();
        // The third of five shoutouts costs Z; buying it with the starting 500 Z leaves 450 and
        // makes it the player's shoutout, shown as the taunt text.
        rows(home, R.id.shoutout_list, 5).getChildAt(2).performClick();
        idle();
        Fragment buy = home.getSupportFragmentManager().findFragmentByTag("shoutout_purchase_dialog");
        buy.getView().findViewById(R.id.skz_shoutout_purchase_buy).performClick();
        TestHost.waitFor(() -> "Too easy.".equals(text(home, R.id.skz_shoutout_taunt_text)));
        assertEquals(450, user(0).get("z_balance").getAsInt());
        assertEquals("Too easy.", user(0).get("shoutout").getAsString());

        // Tapping the first, already owned shoutout activates it without a purchase, and the
        // server shoutout changes to Good game!.
        rows(home, R.id.shoutout_list, 5).getChildAt(0).performClick();
        TestHost.waitFor(() -> "Good game!".equals(user(0).get("shoutout").getAsString()));
    }

    @Test
    public void shoutoutsStopLoadingWhenEitherOfTheirTwoRequestsFailsFirst() throws Exception {
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        TestHost.waitFor(() -> "lana".equals(text(home, R.id.skz_profile_name)));
        // Runs the failure in both orders, profile first and then shoutouts first; either way the
        // list must load once the held request answers, and the progress modal must be gone.
        openShoutouts(home, "GET /api/users/*/profile", "GET /api/users/*/shoutouts");
        rows(home, R.id.shoutout_list, 5);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));

        // Goes back to the profile before the second run, so the shoutouts screen is opened fresh.
        home.getSupportFragmentManager().popBackStack();
        TestHost.waitFor(() -> current(home) instanceof ProfileFragment);
        openShoutouts(home, "GET /api/users/*/shoutouts", "GET /api/users/*/profile");
        TestHost.waitFor(() -> "lana".equals(text(home, R.id.skz_shoutout_username)));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
    }

    @Test
    public void shoutoutsLeftBeforeTheyCameOpenAgainAfterwards() throws Exception {
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        TestHost.waitFor(() -> "lana".equals(text(home, R.id.skz_profile_name)));
        // Holds both shoutout requests, so their answers come only after the activity has been
        // recreated.
        host.server.holdOnce("GET /api/users/*/profile");
        host.server.holdOnce("GET /api/users/*/shoutouts");
        home.findViewById(R.id.skz_profile_shoutouts).performClick();
        idle();
        // Turning the device rebuilds the activity while both are still on their way.
        home.recreate();
        idle();
        // After recreate the old instance is gone, so the new Home is fetched through the static
        // accessor and the rest of the test uses it.
        HomeActivity again = HomeActivity.getHomeActivity();
        // Releases the held answers while nothing is waiting for them; opening shoutouts again
        // must still load the list and the username.
        host.server.answerHeld();
        again.findViewById(R.id.menu_profile).performClick();
        TestHost.waitFor(() -> "lana".equals(text(again, R.id.skz_profile_name)));
        again.findViewById(R.id.skz_profile_shoutouts).performClick();
        rows(again, R.id.shoutout_list, 5);
        TestHost.waitFor(() -> "lana".equals(text(again, R.id.skz_shoutout_username)));
    }

    /** Opens the profile's shoutouts, where the first request fails and then the second one answers. */
    private void openShoutouts(HomeActivity home, String failed, String late) throws Exception {
        // One request fails at once and the other is held, so the failure alert comes first and
        // the late answer arrives afterwards.
        host.server.failOnce(failed);
        host.server.holdOnce(late);
        Fragment alert = home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        home.findViewById(R.id.skz_profile_shoutouts).performClick();
        // Waits for an alert other than the one shown before the click, then releases the held
        // request.
        TestHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != alert);
        host.server.answerHeld();
    }

    @Test
    public void aShoutoutCostingMoreZThanThePlayerHasIsRefused() {
        HomeActivity home = host.startHome();
        // The React side hands over the balance after spending Z elsewhere.
        LanravoModule.getInstance().updateUserBalance(25, 30, 0);
        home.findViewById(R.id.menu_profile).performClick();
        idle();
        home.findViewById(R.id.skz_profile_shoutouts).performClick();
        rows(home, R.id.shoutout_list, 5).getChildAt(2).performClick();
        idle();
        // No purchase dialog opens; instead an alert with the not-enough-Z title and a visible
        // cancel button is shown.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("shoutout_purchase_dialog"));
        GeneralAlertDialog refused = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        assertEquals(home.getString(R.string.skz_shoutout_not_enough_z),
                ((TextView) refused.getDialog().findViewById(R.id.skz_error_title)).getText().toString());
        assertEquals(500, user(0).get("z_balance").getAsInt());
        // Home's bundle-check dialog before it had no cancel button and finished Home on its
        // buttons; the refusal has its own.
        assertEquals(View.VISIBLE, refused.getDialog().findViewById(R.id.skz_error_button_cancel).getVisibility());
        // Pressing the alert's retry button must leave Home running.
        refused.getDialog().findViewById(R.id.skz_error_button_retry).performClick();
        idle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void friendsListTheServersFriendsAndOpenTheirProfile() {
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_friends).performClick();
        // The friends list is filled from the server and rival comes first; picking that item
        // opens rival's profile.
        TestHost.waitFor(() -> "rival".equals(firstItem(home, R.id.skz_friends_list)));
        shadowOf(home.<ListView>findViewById(R.id.skz_friends_list)).performItemClick(0);
        TestHost.waitFor(() -> "rival".equals(text(home, R.id.skz_profile_name)));
        home.findViewById(R.id.skz_profile_report).performClick();
        // Reporting rival opens ContactUsFragment with Report Abuse selected and the ticket text
        // filled in from the format with rival's name.
        TestHost.waitFor(() -> current(home) instanceof ContactUsFragment
                && "Report Abuse".equals(home.<Spinner>findViewById(R.id.skz_contact_us_spinner).getSelectedItem()));
        assertEquals(home.getString(R.string.skz_report_player_message_format, "rival"), text(home, R.id.ticket_text));
    }

    @Test
    public void leaguesShowTheEndedPeriodsWinnersThenTheNewPeriod() {
        host.server.playMatch("10", 900, 1500);
        HomeActivity home = host.startHome();
        // The Leagues route takes a frame map of x, y, width and height; here it is 320 by 480 at
        // the origin.
        WritableMap frame = Arguments.createMap();
        frame.putDouble("x", 0);
        frame.putDouble("y", 0);
        frame.putDouble("width", 320);
        frame.putDouble("height", 480);
        home.gotoDestination("Leagues", frame, null);
        // Before the period ends, lana leads with 36 Z from the finished match.
        TestHost.waitFor(() -> "1st  lana  36 Z".equals(firstItem(home, R.id.skz_leaderboard_list)));
        host.server.endLeaguePeriod();
        // Leaves for Stream and then comes back, so Leagues loads again and finds the ended
        // period's winners.
        home.gotoDestination("Stream", null, null);
        idle();
        home.gotoDestination("Leagues", frame, null);
        TestHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View winners = home.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("lana", ((TextView) winners.findViewById(R.id.skz_leader_winner_1_name)).getText().toString());

        winners.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser whose inner intent points at an image file, which must not be
        // empty.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(image.getPath()).length() > 0);

        winners.findViewById(R.id.skz_leader_winners_done).performClick();
        // Done closes the winners dialog, and the leaderboard shows the new period with lana at 0
        // Z.
        TestHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") == null
                && "1st  lana  0 Z".equals(firstItem(home, R.id.skz_leaderboard_list)));
    }

    @Test
    public void aClaimedPromoCodeShowsItsAmountAndDoneUpdatesTheSummary() {
        HomeActivity home = host.startHome();
        WritableMap promo = Arguments.createMap();
        // Asks for a congratulations screen for 250 Z; its amount text must contain 250, and Done
        // sends UpdateUserSummary to React.
        promo.putInt("z_amount", 250);
        LanravoModule.getInstance().showPromoCodeGrantedCongrats(promo);
        idle();
        View claimed = home.getSupportFragmentManager().findFragmentByTag("claimed").getView();
        assertTrue(((TextView) claimed.findViewById(R.id.skz_claimed_promo_amount)).getText().toString().contains("250"));
        claimed.findViewById(R.id.skz_btn_claimed_promo_done).performClick();
        assertTrue(TestHost.event("UpdateUserSummary") != null);
    }

    /**
     * Reads a player by position in server state; index 0 is the signed-in player in these tests.
     */
    private JsonObject user(int index) {
        return host.server.state().getAsJsonArray("users").get(index).getAsJsonObject();
    }

    /** The drawer's Achievements row, once the profile has given it the trophy badge. */
    private static void openAchievements(HomeActivity home) {
        // The badge text only becomes visible once the profile has loaded, so trophy data is there
        // before Achievements opens.
        TestHost.waitFor(() -> home.findViewById(R.id.achievements_badge_text).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.menu_achievements).performClick();
        idle();
    }

    /** A finger's tap: down, then the click. */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.performClick();
        idle();
    }

    private static Fragment current(HomeActivity home) {
        // The fragment currently in Home's contents container, which is the screen the player
        // sees.
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    private static String text(HomeActivity home, int id) {
        TextView view = home.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static Object firstItem(HomeActivity home, int id) {
        ListView list = home.findViewById(id);
        // Returns null until the list and its adapter exist, so waits can poll before the screen
        // has loaded.
        return list == null || list.getAdapter() == null ? null : list.getAdapter().getItem(0);
    }

    /** Waits until the list shows that many rows (laid out as the screen would). */
    private static RecyclerView rows(HomeActivity home, int id, int count) {
        TestHost.waitFor(() -> {
            RecyclerView list = home.findViewById(id);
            if (list == null) {
                return false;
            }
            // Measures and lays out the list at 1080 by 1920 on every poll so the RecyclerView
            // creates its children; the wait ends only when the count is exactly the one asked
            // for.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == count;
        });
        return home.findViewById(id);
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, so clicks and callbacks take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

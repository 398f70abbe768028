/*
 * Drives whole matches through the SDK under Robolectric. A join is simulated by calling
 * ReactVersusManagerModule.passControlToPublisherForJoin with a tournament and a match the server
 * has just seated lana in, and the Intent Home then starts belongs to the game. Tests build that
 * game activity, report a score or abort, and follow the Intent back to a new Home, whose
 * DisplayMatchResults event carries the finished Match. ReplayUtil's static RTSP client and
 * handler, the replay fragment's MediaPlayers and UnityPlayer.sentMessages are read directly, so
 * the assertions check what the SDK did and not only what it showed. Gson JSON is turned into
 * ReadableNativeMap so that calls arrive shaped as they would from JavaScript.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.HomeActivityTest;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.unity3d.player.UnityPlayer;

import net.ixvaza.streaming.rtsp.RtspClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** A match from the join on the home screen to the game and back with its result. */
@RunWith(RobolectricTestRunner.class)
public class GameMatchTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void theJoinedMatchStreamsTheGameWhoseScoreReachesTheServerAndTheReactSide() {
        HomeActivity home = host.startHome();
        // Home stores the replay settings asynchronously, and the join is made only after they are
        // present.
        TestHost.waitFor(() -> LanravoPreferences.instance(home).getReplaySettings() != null);
        // User 2, the rival, joins and scores 900 first, so lana's 1500 later wins the match.
        String matchId = host.server.joinMatch("2", "11").get("id").getAsString();
        host.server.submitScore("2", matchId, new BigDecimal(900));

        Intent start = join(home, "11");
        // Home finishes once it has handed control to the game.
        assertTrue(home.isFinishing());
        assertEquals(TestHost.TestGameActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));
        assertEquals(matchId, LanravoContext.getCurrentMatch().getId());
        // Streaming starts off the main thread, so it is polled.
        TestHost.waitFor(() -> stream() != null && stream().isStreaming());
        RtspClient stream = stream();
        assertEquals("127.0.0.1:1935 replay/replay /replays/" + Lanravo.player(home).getId(), stream.getHost() + ":"
                + stream.getPort() + " " + stream.getUsername() + "/" + stream.getPassword() + " " + stream.getPath());
        assertEquals(RtspClient.TRANSPORT_TCP, stream.getTransportMode());

        // The game is built from the exact Intent Home started, so it carries
        // START_MATCH_INTENT_EXTRA.
        TestHost.TestGameActivity game = Robolectric.buildActivity(TestHost.TestGameActivity.class, start).setup().get();
        // Reporting the score stops the stream and ends the match in progress immediately, before
        // any screen follows.
        Lanravo.reportScore(game, new BigDecimal("1500"));
        assertFalse(stream.isStreaming());
        assertFalse(Lanravo.isMatchInProgress());
        // The game starts Home with the result, and the new Home publishes that result as
        // DisplayMatchResults.
        Match result = resultShownBy(host.startHome(shadowOf(game).getNextStartedActivity()));
        assertEquals(matchId, result.getId());
        Player lana = result.getPlayerByUser(LanravoUserPreferences.instance(home).getUser());
        // A delta of 0 means the score must be exactly 1500, which beats the rival's 900.
        assertEquals(1500, lana.getScore(), 0);
        assertTrue(lana.isWinner());
    }

    @Test
    public void aDoubleTappedJoinStreamsOnceAndAnAbortBeforeTheStreamStartsLeavesNone() throws Exception {
        HomeActivity home = host.startHome();
        TestHost.waitFor(() -> LanravoPreferences.instance(home).getReplaySettings() != null);
        TestHost.TestGameActivity game = Robolectric.buildActivity(TestHost.TestGameActivity.class, join(home, "11")).setup().get();
        TestHost.waitFor(() -> stream() != null && stream().isStreaming());
        Lanravo.abortMatch(game);
        // ReplayUtil's static handler is read by reflection. Its looper is the replays' thread,
        // which the test pauses and steps through by hand.
        ShadowLooper replays = shadowOf(((Handler) field(ReplayUtil.class, "mHandler")).getLooper());

        // The stream is set up on the replays' thread, which here waits while Join is tapped twice.
        replays.pause();
        // Passing 2 calls passControlToPublisherForJoin twice for the same match while the
        // replays' looper is paused, so both calls queue their work.
        Intent start = join(host.startHome(shadowOf(game).getNextStartedActivity()), "11", 2);
        // Exactly one task runs, the first call's stream setup, so the client read next is the
        // first one and is streaming.
        replays.runOneTask();
        RtspClient first = stream();
        assertTrue(first.isStreaming());
        // The rest of the queue, from the second call, runs now. After the abort below, the first
        // client must have stopped streaming.
        replays.unPause();
        replays.idle();
        game = Robolectric.buildActivity(TestHost.TestGameActivity.class, start).setup().get();
        Lanravo.abortMatch(game);
        assertFalse(first.isStreaming());

        // The game is aborted before the replays' thread has set the stream up.
        replays.pause();
        // The replays' looper is paused again, so this join queues its stream setup and the abort
        // happens before that setup runs.
        game = Robolectric.buildActivity(TestHost.TestGameActivity.class,
                join(host.startHome(shadowOf(game).getNextStartedActivity()), "11")).setup().get();
        Lanravo.abortMatch(game);
        replays.unPause();
        replays.idle();
        // The queued setup runs only after the abort, and it must leave no client in ReplayUtil.
        assertNull(stream());
    }

    @Test
    public void anAbortedGameMarksThePlayerAbortedOnTheServer() {
        // Only lana joins tournament 10's match before she aborts.
        Intent start = join(host.startHome(), "10");
        TestHost.TestGameActivity game = Robolectric.buildActivity(TestHost.TestGameActivity.class, start).setup().get();
        Lanravo.abortMatch(game);
        assertFalse(Lanravo.isMatchInProgress());

        Match result = resultShownBy(host.startHome(shadowOf(game).getNextStartedActivity()));
        // The aborting player is marked aborted, and the match still comes back as completed.
        assertTrue(result.getPlayerByUser(LanravoUserPreferences.instance(game).getUser()).isAborted());
        assertTrue(result.isCompleted());
    }

    @Test
    public void aUnityGameIsToldOfTheMatchAndOfTheExit() {
        // The host is marked as Unity, and UnityGame is named both as the game and as the activity
        // to return to on exit.
        host.setMetaData("lanravo_is_unity", "true");
        host.setMetaData("lanravo_game_activity", UnityGame.class.getName());
        host.setMetaData("lanravo_exit_activity", UnityGame.class.getName());
        UnityGame unity = Robolectric.buildActivity(UnityGame.class).setup().get();
        AtomicBoolean signedIn = new AtomicBoolean();
        // Lana is signed in before the launch, and the success callback sets the flag polled next.
        LoginUtil.getInstance(unity).login("lana", "lana-pass", () -> signedIn.set(true), () -> { }, true);
        TestHost.waitFor(signedIn::get);
        Lanravo.launch(unity);
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity home = host.startHome(shadowOf(unity).getNextStartedActivity());

        Intent start = join(home, "10");
        assertTrue(home.isFinishing());
        assertEquals(UnityGame.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));
        // Joining sends the Unity game two messages in this order, each recorded as object.method.
        assertEquals(List.of("LanravoDelegate.OnMatchWillBegin", "LanravoDelegate.LanravoMatchStarted"), unityMessages());

        // Unlike the plain game in the first test, a Unity game's match is still in progress after
        // reportScore.
        Lanravo.reportScore(unity, BigDecimal.TEN);
        assertTrue(Lanravo.isMatchInProgress());
        HomeActivity back = host.startHome(shadowOf(unity).getNextStartedActivity());
        back.onBackPressed();
        // The 300 ms idle covers the delayed work after back is pressed, after which Home finishes
        // and starts UnityGame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(back.isFinishing());
        assertEquals(UnityGame.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        // The two exit messages are appended after the two join messages, none are repeated.
        assertEquals(List.of("LanravoDelegate.OnMatchWillBegin", "LanravoDelegate.LanravoMatchStarted",
                "LanravoDelegate.OnLanravoWillExit", "LanravoDelegate.LanravoExited"), unityMessages());
    }

    @Test
    public void theReplayShowsBothPlayersWithThePrizeFullScreenAndShared() throws Exception {
        HomeActivity home = host.startHome();
        // The match comes from finishedMatch, with the rival as players[0] and lana as players[1].
        JsonObject match = finishedMatch(home);
        String matchId = match.get("id").getAsString();
        JsonArray players = match.getAsJsonArray("players");
        // Every media source reports a 5000 ms duration and no preparation delay, so the players
        // can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        WatchReplayFragment replay = showReplay(home, match);
        View view = replay.getView();
        TextView prize = view.findViewById(R.id.winnerGetValue);
        // The prize view becomes visible asynchronously.
        TestHost.waitFor(() -> prize.getVisibility() == View.VISIBLE);
        assertEquals(ThemeStyleManager.getPracticeCurrencyString(home) + " 0", prize.getText().toString());
        // Lana is shown on the "my" side and the rival as the opponent, even though lana is
        // players[1].
        assertEquals("rival", ((TextView) view.findViewById(R.id.opponentNameTextView)).getText().toString());
        assertEquals("lana", ((TextView) view.findViewById(R.id.myNameTextView)).getText().toString());

        // The surfaces come and the videos are prepared; the player taps a video, then full screen.
        createSurfaces(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Both fragment players are captured before going full screen so their state can be
        // checked afterwards.
        MediaPlayer[] inFragment = {(MediaPlayer) field(replay, "myPlayer"), (MediaPlayer) field(replay, "opponentPlayer")};
        View myVideo = view.findViewById(R.id.my_video_frame_layout);
        // The frame is tapped before its full-screen button is clicked.
        myVideo.performClick();
        myVideo.findViewById(R.id.video_controller_fullscreen).performClick();
        Intent fullScreen = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), fullScreen.getComponent().getClassName());
        // END is the state a released player has, so going full screen must release both of the
        // fragment's players.
        for (MediaPlayer player : inFragment) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        String lanasPlayerId = players.get(1).getAsJsonObject().get("id").getAsString();
        // The full-screen address is built from the match id and lana's player id, with the .mp4
        // extension.
        assertEquals("http://127.0.0.1/replays/" + matchId + "/" + lanasPlayerId + ".mp4", fullScreen.getStringExtra("video_url"));

        view.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser, and the text/plain share Intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared link puts lana's player id before the rival's, and has no extension.
        assertEquals("http://127.0.0.1/replays/" + matchId + "/" + lanasPlayerId + "/" + players.get(0).getAsJsonObject().get("id").getAsString(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Back from full screen, the player closes the replay.
        view.findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the replay fragment from Home.
        assertFalse(replay.isAdded());
    }

    @Test
    public void aReplayWhoseVideosCannotBeOpenedStaysOnScreen() {
        HomeActivity home = host.startHome();
        JsonObject match = finishedMatch(home);
        // No video at the replays' addresses: setting the data source fails, and a player without
        // one refuses to prepare, as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            WatchReplayFragment replay = showReplay(home, match);
            createSurfaces(replay.getView());
            shadowOf(Looper.getMainLooper()).idle();
            // The failing videos must neither close the fragment nor stop it from showing lana's
            // name.
            assertTrue(replay.isResumed());
            assertEquals("lana", ((TextView) replay.getView().findViewById(R.id.myNameTextView)).getText().toString());
        } finally {
            // The property is cleared even on failure, so later tests run with the default
            // behaviour.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    /** A Unity game's activity, as the game declares it in lanravo_game_activity. */
    public static class UnityGame extends UnityGameActivity {
    }

    /** A match of tournament 11 that rival (900) and lana (1000) finished, as the server gives it. */
    private JsonObject finishedMatch(HomeActivity home) {
        // The server calls run in this order: the rival joins, lana joins the same match, the
        // rival scores, and lana scores. The last submitScore returns the finished match.
        TestHost.waitFor(() -> LanravoPreferences.instance(home).getReplaySettings() != null);
        String matchId = host.server.joinMatch("2", "11").get("id").getAsString();
        host.server.joinMatch("1", "11");
        host.server.submitScore("2", matchId, new BigDecimal(900));
        return host.server.submitScore("1", matchId, new BigDecimal(1000));
    }

    /** What the JavaScript replay button does: Home shows the match's replay. */
    private static WatchReplayFragment showReplay(HomeActivity home, JsonObject match) {
        JsonArray players = match.getAsJsonArray("players");
        // players[0] and players[1] are passed in that order.
        LanravoModule.getInstance().gotoReplay(js(match), js(players.get(0)), js(players.get(1)));
        // 300 ms of looper time lets the fragment transaction and its posted work finish before
        // Home's container is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (WatchReplayFragment) home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    /** The system hands both video views their surfaces. */
    private static void createSurfaces(View view) {
        for (int id : new int[]{R.id.my_video_surface_view, R.id.opponent_video_surface_view}) {
            SurfaceView surface = view.findViewById(id);
            // Every registered callback receives surfaceCreated, as it would when the system
            // creates a surface.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
    }

    /** What the JavaScript join does: seats lana in the tournament's match and hands control to the game. */
    private Intent join(HomeActivity home, String tournamentId) {
        return join(home, tournamentId, 1);
    }

    /** The join with the Join button tapped this many times before the game comes up. */
    private Intent join(HomeActivity home, String tournamentId, int taps) {
        // Lana, user 1, is seated on the server first. The module then receives the JSON of the
        // tournament with that id and of the match.
        JsonObject match = host.server.joinMatch("1", tournamentId);
        for (JsonElement t : host.server.state().getAsJsonArray("tournaments")) {
            if (tournamentId.equals(t.getAsJsonObject().get("id").getAsString())) {
                // Each repetition uses the same tournament and match, simulating repeated taps. No
                // call is made if the id matches no tournament.
                for (int i = 0; i < taps; i++) {
                    home.getReactInstanceManager().getCurrentReactContext().getNativeModule(ReactVersusManagerModule.class)
                            .passControlToPublisherForJoin(js(t), js(match));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first started Intent is returned; any later ones stay queued in the shadow.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The finished match that Home hands the React side. */
    private static Match resultShownBy(HomeActivity home) {
        TestHost.waitFor(() -> TestHost.event("DisplayMatchResults") != null);
        // The event's data is a JSON string, which is parsed into Match with the SDK's Gson.
        return Lanravo.GSON.fromJson((String) TestHost.event("DisplayMatchResults").data, Match.class);
    }

    private static ReadableMap js(JsonElement json) {
        // An anonymous subclass fills the map's mValues in its initializer. Gson parses into a
        // plain Map, so JSON numbers arrive as doubles.
        return new ReadableNativeMap() {
            {
                mValues.putAll(Lanravo.GSON.fromJson(json, Map.class));
            }
        };
    }

    /** The live stream of the player's game (ReplayUtil's RTSP client). */
    private static RtspClient stream() {
        try {
            Field client = ReplayUtil.class.getDeclaredField("mClient");
            client.setAccessible(true);
            // mClient is static, so the value is read with a null instance. A missing field fails
            // the test as an AssertionError.
            return (RtspClient) client.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the owner, or with a class a static one. */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // A Class owner means a static field of that class, read with a null instance. Any other
        // owner is read on its own class only, since getDeclaredField does not search
        // superclasses.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static List<String> unityMessages() {
        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            // Only the first two entries of each message are joined with a dot, and any further
            // entries are dropped.
            sent.add(message[0] + "." + message[1]);
        }
        return sent;
    }
}

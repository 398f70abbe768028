/*
 * Checks the static Lanravo calls a game makes during a match. Most tests sign lana in, have the
 * server seat her in a tournament's match, and make it current through
 * LanravoContext.setCurrentMatch without passing through Home. They then call the SDK and check
 * the server state, the preferences or the Intent that was started. settings writes heartbeat
 * settings into LanravoPreferences, and it must run before the match it is meant to affect.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Map;

/** The calls a game makes into Lanravo while it plays a match. */
@RunWith(RobolectricTestRunner.class)
public class LanravoTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void theGameReadsTheMatchInProgress() {
        // Before sign-in, the display name is empty and no match is in progress.
        assertEquals("", Lanravo.currentUserDisplayName(Robolectric.buildActivity(TestHost.TestGameActivity.class).setup().get()));
        assertFalse(Lanravo.isMatchInProgress());

        Activity game = host.signIn();
        Match match = play("10");
        assertTrue(Lanravo.isMatchInProgress());
        // Tournament 10's rules reach the game as a map of strings.
        assertEquals(Map.of("time_limit", "60"), Lanravo.getMatchRules());
        assertEquals("1", Lanravo.player(game).getUserId());
        assertEquals("lana", Lanravo.getPlayerDetails(game).getUsername());
        assertEquals("lana", Lanravo.currentUserDisplayName(game));
        assertEquals(BuildConfig.VERSION_NAME, Lanravo.SDKVersionShort());
        // The rival's device seeds from the same match.
        LanravoRandom rivals = new LanravoRandom(Lanravo.GSON.fromJson(Lanravo.GSON.toJson(match), Match.class));
        for (int i = 0; i < 5; i++) {
            assertEquals(rivals.nextInt(1000), Lanravo.getRandom().nextInt(1000));
        }
    }

    @Test
    public void liveScoreBeatsOnlyForCashMatchesOncePerInterval() {
        Activity game = host.signIn();
        // With heartbeats set to OFF, the update in tournament 20 sends nothing.
        settings("OFF");
        play("20");
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(5));
        Lanravo.abortMatch(game);
        settings("CASH");
        // With CASH, the update in tournament 10 sends nothing, while the later match in
        // tournament 20 does, as the single beat checked below shows.
        play("10");
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(6));
        Lanravo.abortMatch(game);
        Match cash = play("20");
        // Both updates fall inside one 5 second interval, so only the first one, 10, is sent.
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(10));
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(20));

        TestHost.waitFor(() -> host.server.state().getAsJsonArray("heartbeats").size() > 0);
        JsonArray beats = host.server.state().getAsJsonArray("heartbeats");
        assertEquals(1, beats.size());
        assertEquals(cash.getId(), beats.get(0).getAsJsonObject().get("match_id").getAsString());
        assertEquals(10, beats.get(0).getAsJsonObject().get("score").getAsInt());
    }

    @Test
    public void anOfflineScoreReportIsRetriedByTheNoNetworkScreen() {
        Activity game = host.signIn();
        Match match = play("10");
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // While offline, reportScore starts NoNetworkActivity and keeps the match in progress.
        TestHost.setConnected(cm, false);
        Lanravo.reportScore(game, new BigDecimal("1234.5"));
        Intent offline = shadowOf(game).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), offline.getComponent().getClassName());
        assertTrue(Lanravo.isMatchInProgress());

        // The NoNetworkActivity must exist when the connectivity broadcast is sent after
        // reconnecting, and that broadcast triggers the retry.
        Robolectric.buildActivity(NoNetworkActivity.class, offline).setup();
        TestHost.setConnected(cm, true);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = shadowOf(game).getNextStartedActivity();
        // The retry goes to Home with PLOW_TYPE 123, the score string "1234.5" kept exact, and the
        // match. No match is in progress afterwards.
        assertEquals(HomeActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(123, report.getIntExtra(HomeActivity.PLOW_TYPE, 0));
        assertEquals("1234.5", report.getStringExtra(HomeActivity.SCORE));
        assertEquals(match.getId(), ((Match) report.getParcelableExtra(HomeActivity.PLOW_MATCH)).getId());
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void aUnityGameSetsItsGameIdAndEnvironment() {
        // The game id and server URL metadata are set to null, so the values checked below come
        // only from the setUnity calls.
        host.setMetaData("lanravo_is_unity", "true");
        host.setMetaData("lanravo_game_id", null);
        host.setMetaData("lanravo_server_url", null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Lanravo.setUnityGameId(game, "77");
        // "true" selects the production URL and "false" the sandbox URL.
        Lanravo.setUnityGameEnvironment(game, "true");
        LanravoPreferences prefs = LanravoPreferences.instance(game);
        assertEquals("77", prefs.getGameId());
        assertEquals(LanravoPreferences.LANRAVO_PRODUCTION_URL, prefs.getServerUrl());
        Lanravo.setUnityGameEnvironment(game, "false");
        assertEquals(LanravoPreferences.LANRAVO_SANDBOX_URL, prefs.getServerUrl());
    }

    /** Lana joins a match of the tournament, and the SDK makes it the match in progress. */
    private Match play(String tournamentId) {
        Match match = Lanravo.GSON.fromJson(host.server.joinMatch("1", tournamentId), Match.class);
        for (JsonElement t : host.server.state().getAsJsonArray("tournaments")) {
            if (tournamentId.equals(t.getAsJsonObject().get("id").getAsString())) {
                // Only the tournament with a matching id becomes current. If none matches, no
                // current match is set, but the joined match is still returned.
                LanravoContext.setCurrentMatch(Lanravo.GSON.fromJson(t, Tournament.class), match);
            }
        }
        return match;
    }

    private void settings(String heartbeatStatus) {
        // Sets the heartbeat status as given and a 5 second heartbeat interval, written as
        // SettingCell JSON.
        LanravoPreferences.instance(host.app).updateSettings(Lanravo.GSON.fromJson("[{\"key\":\"heartbeat.status\",\"value\":\""
                + heartbeatStatus + "\"},{\"key\":\"heartbeat.seconds\",\"value\":\"5\"}]", SettingCell[].class));
    }
}

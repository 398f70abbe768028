package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void profileShowsTheHeaderAndTheMatchStream() {
        host.server.playMatch("11", 1500, 900);
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        RecyclerView stream = rows(home, R.id.skz_profile_stream, 1);
        assertEquals("lana", text(home, R.id.skz_profile_name));
        View row = stream.getChildAt(0);
        assertEquals(home.getString(R.string.skz_loss), ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        idle();
        ViewGroup players = row.findViewById(R.id.players);
        assertEquals(2, players.getChildCount());
        assertEquals("rival", ((TextView) players.getChildAt(0).findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.launch_replay).performClick();
        idle();
        assertTrue(current(home) instanceof WatchReplayFragment);
    }

    @Test
    public void aLiveEventRowOpensItsScoreboardWhichReplaysAndSellsEntries() {
        host.server.playLiveEvent();
        HomeActivity home = host.startHome();
        home.findViewById(R.id.menu_profile).performClick();
        rows(home, R.id.skz_profile_stream, 1).getChildAt(0).performClick();
        idle();
        RecyclerView board = rows(home, R.id.skz_event_scoreboard_list, 2);
        View first = board.getChildAt(0);
        assertEquals("rival", ((TextView) first.findViewById(R.id.skz_leader_name)).getText().toString());
        assertEquals("1,500", ((TextView) first.findViewById(R.id.event_score_label)).getText().toString());

        first.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.replayButton).performClick();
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
        shadowOf(offers).populateItems();
        assertEquals(2, offers.getCount());
        shadowOf(offers).performItemClick(1);
        purchase.findViewById(R.id.confirm_purchase_button).performClick();
        TestHost.waitFor(() -> host.server.state().getAsJsonObject("entries").has("1"));
        assertEquals(10, host.server.state().getAsJsonObject("entries").getAsJsonObject("1").get("30").getAsInt());
        assertEquals(22.5, host.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("cash_balance").getAsDouble(), 0.001);
    }

    private static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows that many rows (laid out as the screen would). */
    private static RecyclerView rows(HomeActivity home, int id, int count) {
        TestHost.waitFor(() -> {
            RecyclerView list = home.findViewById(id);
            if (list == null) {
                return false;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == count;
        });
        return home.findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

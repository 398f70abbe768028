/*
 * Loads the user's leaderboard when the activity is created and again on each call to
 * reloadHomeLeaderboard. It fills three views of the root layout: the top-players list, the prizes
 * text and the user's place line. Amounts use one of two string formats, chosen by whether the
 * leaderboard is a Z one. When the server reports the period as ended, the winners dialog opens
 * with this fragment as its target.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The LEAGUES tab: the league's top players, its prizes and the user's place. When the period
 * has ended, LeaderboardWinnersDialog shows its winners; its Done reloads this leaderboard.
 */
public class LeaderboardFragment extends BaseHomeFragment {

    /**
     * Kept so the async callback can reach the list and text views; it is null until onCreateView
     * runs.
     */
    private View mRootView;

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadHomeLeaderboard();
    }

    /**
     * Returns quietly when the fragment has no activity, since both the preferences and the API
     * client need one.
     */
    public void reloadHomeLeaderboard() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String userId = LanravoUserPreferences.instance(activity).getUser().getId();
        ApiClient.getInstance(activity).user().getLeaderboard(userId, new LanravoCallback<Leaderboard>(activity, false) {
            @Override
            public void success(Leaderboard leaderboard) {
                // Both checks are needed: a response that arrives after the fragment has left, or
                // before its view exists, would otherwise write into views that are gone.
                if (!isAdded() || mRootView == null) {
                    return;
                }
                showLeaderboard(leaderboard);
                // The data is shown first so the list is already filled behind the dialog; every
                // reload that finds an ended period opens the dialog again.
                if (leaderboard.isEnded()) {
                    LeaderboardWinnersDialog dialog = LeaderboardWinnersDialog.newInstance(leaderboard);
                    dialog.setTargetFragment(LeaderboardFragment.this, 0);
                    showDialog(dialog);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }

    private void showLeaderboard(Leaderboard leaderboard) {
        Context context = getActivity();
        List<String> rows = new ArrayList<>();
        for (Leaderboard.Player player : leaderboard.getTopPlayers()) {
            // Each row is the place string, the name and the formatted winnings, separated by two
            // spaces; for example, place 1, then the player's name, then their amount.
            rows.add(Leaderboard.getPlaceString(context, player.getPlace()) + "  " + player.getName() + "  "
                    + formatAmount(leaderboard, player.getWinnings()));
        }
        ListView list = byId(mRootView, R.id.skz_leaderboard_list);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));

        StringBuilder prizes = new StringBuilder(getString(R.string.skz_leaderboard_prizes));
        for (Leaderboard.Prize prize : leaderboard.getPrizes()) {
            prizes.append('\n').append(Leaderboard.getPlaceString(context, prize.getPlace())).append("  ")
                    .append(formatAmount(leaderboard, prize.getAmount()));
        }
        TextView prizesText = byId(mRootView, R.id.skz_leaderboard_prizes);
        prizesText.setText(prizes);

        TextView place = byId(mRootView, R.id.skz_leaderboard_place);
        Leaderboard.Player me = leaderboard.getPlayer();
        // When the response has no entry for the user, the place line is blanked instead of
        // keeping text from an earlier load.
        place.setText(me == null ? "" : getString(R.string.skz_leaderboard_your_place,
                Leaderboard.getPlaceString(context, me.getPlace())));
    }

    private String formatAmount(Leaderboard leaderboard, double amount) {
        // The same amount goes to either format; isZ() picks the Z prize format, otherwise the
        // cash winnings format is used.
        return getString(leaderboard.isZ() ? R.string.skz_leaderboard_prize_z_fmt : R.string.skz_leader_winnings_cash_fmt,
                amount);
    }
}

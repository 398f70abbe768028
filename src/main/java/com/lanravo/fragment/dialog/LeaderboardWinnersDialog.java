/*
 * Shows a fullscreen results screen for a finished leaderboard, built from a Leaderboard passed in
 * the arguments. onCreateView chooses a layout by whether any prizes exist and fills up to three
 * top-player rows through bindPlayer, using the fixed view-id tables. It adds a separate row for
 * the current player when they placed below third, and hides unused top rows and their dividers.
 * The share button first writes a JPEG screenshot to external storage and then sends that file
 * through a chooser. The done button dismisses the screen and asks the target LeaderboardFragment
 * to reload.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows the winners of a finished leaderboard, with an option to share them
 */
public class LeaderboardWinnersDialog extends OverlayDialogFragment {

    private static final String ARG_LEADERBOARD = ".leaderboardParcel";

    /**
     * View ids for one winner row, indexed by bindPlayer: 0 name, 1 avatar, 2 flag, 3 prize, 4
     * Z-or-medal icon, 5 winnings, 6 row background. Rows 2 and 3 use the same order.
     */
    private static final int[] mPlayer1Views = {
            R.id.skz_leader_winner_1_name,
            R.id.skz_leader_winner_1_avatar,
            R.id.skz_leader_winner_1_flag,
            R.id.skz_leader_winner_1_prize,
            R.id.z_or_medal_1,
            R.id.skz_leader_winner_1_winnings,
            R.id.skz_leader_winner_1_bg
    };

    private static final int[] mPlayer2Views = {
            R.id.skz_leader_winner_2_name,
            R.id.skz_leader_winner_2_avatar,
            R.id.skz_leader_winner_2_flag,
            R.id.skz_leader_winner_2_prize,
            R.id.z_or_medal_2,
            R.id.skz_leader_winner_2_winnings,
            R.id.skz_leader_winner_2_bg
    };
    private static final int[] mPlayer3Views = {
            R.id.skz_leader_winner_3_name,
            R.id.skz_leader_winner_3_avatar,
            R.id.skz_leader_winner_3_flag,
            R.id.skz_leader_winner_3_prize,
            R.id.z_or_medal_3,
            R.id.skz_leader_winner_3_winnings,
            R.id.skz_leader_winner_3_bg
    };
    /**
     * Same order as the top rows but with only six entries and no row background; bindPlayer
     * checks the array length before touching index 6.
     */
    private static final int[] mPlayerUserViews = {
            R.id.skz_leader_winner_user_name,
            R.id.skz_leader_winner_user_avatar,
            R.id.skz_leader_winner_user_flag,
            R.id.skz_leader_winner_user_prize,
            R.id.z_or_medal,
            R.id.skz_leader_winner_user_winnings
    };
    /**
     * Indexed by top position 0 to 2. mDividerViews is parallel to it, so index i hides both row i
     * and its divider.
     */
    private static final int[][] mPlayerViews = {mPlayer1Views, mPlayer2Views, mPlayer3Views};

    private static final int[] mDividerViews = {
            R.id.skz_divider_1,
            R.id.skz_divider_2,
            R.id.skz_divider_3
    };

    private Leaderboard mLeaderboard;
    /**
     * Cached from isZ(); throughout bindPlayer it selects Z-style formatting and gradients instead
     * of cash formatting.
     */
    private boolean mIsTypeZ;

    /**
     * The inflated view is kept so the share listener can screenshot it.
     */
    private View rootView = null;

    /**
     * Instantiate a new leaderboard winners dialog
     *
     * @return fragment dialog
     */
    public static LeaderboardWinnersDialog newInstance(Leaderboard aLeaderboard) {
        LeaderboardWinnersDialog dialog = new LeaderboardWinnersDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_LEADERBOARD, aLeaderboard);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);
        // The Leaderboard argument must be present, as onCreateView and bindPlayer read
        // mLeaderboard without a null check.
        mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
        mIsTypeZ = mLeaderboard.isZ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        int numPrizes = mLeaderboard.getPrizes().size();
        // With at least one prize the full layout is used. With none, the no-prizes layout is
        // inflated and only the top rows below are bound into it.
        if(numPrizes >= 1 ) {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners, container, false);
            TextView title = byId(rootView, R.id.skz_leader_winners_title);
            String results = getString(mIsTypeZ ? R.string.skz_leaderboard_z_type : R.string.skz_leaderboard_cash_type);
            // Virtual-currency-only users get the fixed title text; others get the formatted
            // results title naming the Z or cash type.
            if(!LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly()) {
                title.setText(getString(R.string.skz_leader_winners_results, results));
            } else {
                title.setText("LEAGUE");
            }
            // The extra user row appears only for a known player placed fourth or lower, since
            // places 1 to 3 already show in the top rows.
            if(mLeaderboard.getPlayer() != null && mLeaderboard.getPlayer().getPlace() > 3) {
                byId(rootView, R.id.skz_leader_user_not_top_three).setVisibility(View.VISIBLE);

                Leaderboard.Prize playerPrize = null;
                // Prizes are indexed by place minus one. Place 5 with six prizes reads
                // prizes.get(4); place 8 with six prizes gets no prize, and bindPlayer then skips
                // the prize text.
                if(mLeaderboard.getPlayer().getPlace() <= mLeaderboard.getPrizes().size()) {
                    playerPrize = mLeaderboard.getPrizes().get(mLeaderboard.getPlayer().getPlace() - 1);
                }
                bindPlayer(rootView, mPlayerUserViews, mLeaderboard.getPlayer(), playerPrize);
                TextView rankText = byId(rootView, R.id.skz_leaderboard_winner_rank);
                int rank = mLeaderboard.getPlayer().getPlace();
                String rankString = Integer.toString(rank);
                // Below 100 the place string is styled: spans start after the first
                // rankString.length() characters. For rank 12, everything from index 2 to the end
                // is superscripted and shrunk to a third. Ranks of 100 or more show just the
                // number.
                if (rank < 100) {
                    String place = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
                    SpannableStringBuilder bldr = new SpannableStringBuilder(place);
                    bldr.setSpan(new SuperscriptSpan(), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bldr.setSpan(new RelativeSizeSpan(0.33f), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rankText.setText(bldr);
                } else {
                    rankText.setText(rankString);
                }
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners_no_prizes, container, false);
        }

        int i;
        List<Leaderboard.Player> topPlayers = mLeaderboard.getTopPlayers();
        // Binds at most three rows, pairing row i with prize i when the prize list is long enough.
        // i keeps its final value for the loop below.
        for(i = 0; i < topPlayers.size() && i < 3; i++) {
            Leaderboard.Prize prize = null;
            if(mLeaderboard.getPrizes().size() > i) {
                prize = mLeaderboard.getPrizes().get(i);
            }
            bindPlayer(rootView, mPlayerViews[i], topPlayers.get(i), prize);
        }
        // Remove other views as necessary, go from the index to end of array
        for(; i < 3; i++) {
            ViewUtils.byId(rootView, mPlayerViews[i][6]).setVisibility(View.GONE);
            ViewUtils.byId(rootView, mDividerViews[i]).setVisibility(View.GONE);
        }

        ViewUtils.byIdWithClick(rootView, R.id.skz_leader_winners_done, mDoneListener);
        ViewUtils.byIdWithClick(rootView, R.id.share, mShareListener);
        return rootView;
    }

    /**
     * Does nothing for a null player. isUser compares user ids with the leaderboard's own player,
     * so the user's entry is styled whether it sits in a top row or the extra row.
     */
    private void bindPlayer(View aView, int[] aViewsArray, Leaderboard.Player aPlayer, Leaderboard.Prize aPrize) {
        if(aPlayer == null) return;

        boolean isUser = (mLeaderboard.getPlayer() != null && aPlayer.getUserId().equals(mLeaderboard.getPlayer().getUserId()));
        TextView name = byId(aView, aViewsArray[0]);
        name.setText(aPlayer.getName());

        // Avatar and flag load asynchronously through Picasso. A missing URL leaves the layout's
        // default image, and a failed flag load falls back to the unknown-flag drawable.
        if(aPlayer.getPictureUrl() != null) {
            ImageView avatar = byId(aView, aViewsArray[1]);
            Picasso.with(getActivity()).load(aPlayer.getPictureUrl()).into(avatar);
        }
        if(aPlayer.getFlagUrl() != null) {
            ImageView flag = byId(aView, aViewsArray[2]);
            Picasso.with(getActivity()).load(aPlayer.getFlagUrl()).error(R.drawable.ic_flag_unknown).into(flag);
        }

        if(aPrize != null) {
            FontTextView prize = byId(aView, aViewsArray[3]);
            // For the user, the prize gradient is turned off with setGradient(0). For a top-three
            // place in a row that has a background id, the row also gets the highlight background.
            if(isUser) {
                prize.setGradient(0);
                View winningsView = aView.findViewById(aViewsArray[5]);
                int t = winningsView.getPaddingTop(),  l = winningsView.getPaddingLeft(),  b = winningsView.getPaddingBottom(),  r = winningsView.getPaddingRight();
                winningsView.setPadding(l, t, r, b);

                if (aPrize.getPlace() <= 3 && aViewsArray.length > 6) {
                    View rowBackground = aView.findViewById(aViewsArray[6]);
                    rowBackground.setBackgroundResource(R.drawable.bg_rankings_highlight);
                }
            }
            if(mIsTypeZ) {
                prize.setGradient(R.array.z_gradient_colors);
                prize.setText(getString(R.string.skz_leaderboard_prize_z_fmt, aPrize.getAmount()));
            } else if((aPrize.getAmount() - (int)aPrize.getAmount()) != 0) {
                prize.setText(getString(R.string.skz_leader_winnings_cash_fmt, aPrize.getAmount()));
            } else {
                prize.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, aPrize.getAmount()));
            }
        }

        ImageView zOrMedal = byId(aView, aViewsArray[4]);
        FontTextView winnings = byId(aView, aViewsArray[5]);
        // A null winnings view skips this block. For the user, the white medal set last replaces
        // the cash medal set just before, so the order of these two calls decides which one shows.
        if(winnings != null) {
            if(mIsTypeZ) {
                winnings.setText(getString(R.string.skz_leaderboard_prize_z_fmt, aPlayer.getWinnings()));

            } else {
                winnings.setText(getString(R.string.skz_leader_winnings_cash_fmt, aPlayer.getWinnings()));
                zOrMedal.setBackgroundResource(R.drawable.leaderboard_medal_color);
            }
            if(isUser) {
                winnings.setGradient(0);
                zOrMedal.setBackgroundResource(R.drawable.leaderboard_medal_white);
            }
        }
    }


    private View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The screenshot is written before the intent is built because the intent points at
            // the same file path. Failures in takeScreenshot are only logged, so the chooser opens
            // regardless.
            takeScreenshot(rootView);

            Intent leaderboardIntent = new Intent(Intent.ACTION_SEND);
            leaderboardIntent.setType("image/*");
            leaderboardIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.skz_league_winners));

            String imagePath = Environment.getExternalStorageDirectory() + File.separator + "sharewinners.jpg";
            File imageFileToShare = new File(imagePath);

            Uri uri = Uri.fromFile(imageFileToShare);
            leaderboardIntent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(leaderboardIntent, "Winners"));
        }
    };

    private View.OnClickListener mDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only when the target fragment is a LeaderboardFragment; otherwise the click
            // neither dismisses nor reloads.
            if(getTargetFragment() instanceof LeaderboardFragment) {
                dismiss();
                ((LeaderboardFragment) getTargetFragment()).reloadHomeLeaderboard();
            }
        }
    };

    /**
     * Reads the drawing cache of the view with id root_view inside the inflated layout. It writes
     * that cache as a quality-100 JPEG to sharewinners.jpg on external storage, replacing any
     * earlier file there. Stream errors are logged, not thrown.
     */
    private void takeScreenshot(View view) {

        View rootView = ViewUtils.byId(view, R.id.root_view);
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();

        // To save the screenshot to the shared storage
        File imagePath = new File(Environment.getExternalStorageDirectory()
                + File.separator + "sharewinners.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "FileNotFoundException " +e.getMessage());
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "IOException "+ e.getMessage());
        }

    }

}

/*
 * The fragment starts from a match and a viewer id passed as arguments. In onActivityCreated it
 * makes two requests: the match with its players, which are sorted and handed to a new
 * ScoreboardAdapter, and the match's tournament, whose live event decides whether the Buy button
 * is shown. The Buy button passes that live event to the dialog. confirmPurchase then buys for the
 * signed-in user, saves the returned user, and notifies the React module.
 */
package com.lanravo.event;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.PurchaseEntriesDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Collections;

import retrofit.LanravoError;

/**
 * A live event's scoreboard: the round's players by place, one EventScoreboardViewHolder row each,
 * seen by the player whose stream opened it; Buy Entries offers the event's tickets through
 * PurchaseEntriesDialog, whose Confirm buys the chosen offer.
 */
public class EventScoreboardFragment extends RecyclerViewFragment implements PurchaseEntriesDialog.PurchaseEntriesListener {

    /**
     * The match is stored as a Parcelable and is later replaced by the one the server returns.
     */
    private static final String ARG_MATCH = ".match";
    private static final String ARG_USER_ID = ".userId";

    /**
     * This starts as the argument copy, whose name, id and tournament id are used. It is replaced
     * by the fetched match, whose players are sorted in place.
     */
    private Match mMatch;
    private String mUserId;
    /**
     * It is null until the tournament request succeeds. mBuy is made visible only once this holds
     * at least one valid offer.
     */
    private Tournament.LiveEvent mLiveEvent;
    private View mBuy;

    public static EventScoreboardFragment newInstance(Match match, String userId) {
        EventScoreboardFragment fragment = new EventScoreboardFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are read in onCreate because onCreateView already needs mMatch for the title.
        mMatch = getArguments().getParcelable(ARG_MATCH);
        mUserId = getArguments().getString(ARG_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_scoreboard, container, false);
        TextView title = byId(view, R.id.skz_event_scoreboard_title);
        title.setText(mMatch.getName());
        setRecyclerView(byId(view, R.id.skz_event_scoreboard_list));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        mBuy = byIdWithClick(view, R.id.skz_event_scoreboard_buy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the live event as fetched and reports the chosen offer back
                // through confirmPurchase on this fragment.
                PurchaseEntriesDialog dialog = PurchaseEntriesDialog.newInstance(mLiveEvent);
                dialog.setContext(getActivity());
                dialog.setPurchaseEntriesListener(EventScoreboardFragment.this);
                dialog.show(getFragmentManager());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // With both flags true, the progress modal shows until the response arrives and the error
        // dialog handles failure, which is why failure below does nothing.
        ApiClient.getInstance(activity).user().getMatch(mUserId, mMatch.getId(), new LanravoCallback<Match>(activity, true, true) {
            @Override
            public void success(Match match) {
                // The response can arrive after the fragment is removed; in that case no field or
                // view is touched.
                if (isAdded()) {
                    mMatch = match;
                    // Players are sorted by their natural order, in place. Rows follow this list
                    // order, while each place label comes from the player's own position.
                    Collections.sort(match.getPlayers());
                    setAdapter(new ScoreboardAdapter());
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
        // No error dialog is shown here: without the tournament the scoreboard still loads, and
        // this code simply never shows Buy.
        ApiClient.getInstance(activity).api().getTournament(mMatch.getTournamentId(), new LanravoCallback<Tournament>(activity, false) {
            @Override
            public void success(Tournament tournament) {
                // The live event is stored even when the fragment is gone or there are no valid
                // offers; only the button's visibility depends on those checks.
                mLiveEvent = tournament.getLiveEvent();
                if (isAdded() && mLiveEvent != null && !mLiveEvent.getValidOffers().isEmpty()) {
                    mBuy.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }

    @Override
    public void confirmPurchase(Tournament.LiveEvent.TicketOffer offer) {
        final FragmentActivity activity = getActivity();
        // The purchase is made for the signed-in user from preferences, who need not be mUserId,
        // the player whose scoreboard is shown.
        String myId = LanravoUserPreferences.instance(activity).getUser().getId();
        ApiClient.getInstance(activity).user().purchaseEntries(myId, mMatch.getTournamentId(), offer,
                new LanravoCallback<User>(activity, true, true) {
                    @Override
                    public void success(User user) {
                        // The returned user is stored first, and then LanravoModule.updateUser is
                        // called.
                        LanravoUserPreferences.instance(activity).updateUser(user);
                        LanravoModule.updateUser();
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }

    private class ScoreboardAdapter extends RecyclerView.Adapter<EventScoreboardViewHolder> {
        /**
         * This is the viewer's own player, matched by user id. It stays null if the viewer is not
         * listed, and then every row replays against its own player.
         */
        private Player mMe;

        ScoreboardAdapter() {
            for (Player p : mMatch.getPlayers()) {
                // The loop does not stop at a match, so with duplicate ids the last one wins.
                if (p.getUserId().equals(mUserId)) {
                    mMe = p;
                }
            }
        }

        @Override
        public EventScoreboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_scoreboard_row, parent, false);
            // Each holder gets the match and activity when it is created; the players are set on
            // every bind.
            return new EventScoreboardViewHolder(row, mMatch, getActivity());
        }

        /**
         * The row's player is the one its replay plays against; on the viewer's own row none is
         * set, so the replay plays against the leader.
         */
        @Override
        public void onBindViewHolder(EventScoreboardViewHolder holder, int position) {
            Player p = mMatch.getPlayers().get(position);
            holder.placeText.setText(Leaderboard.getPlaceString(getActivity(), p.getPosition()));
            holder.nameText.setText(p.getName());
            // The format shows up to two decimals with grouping and drops trailing zeros: 1234.5
            // shows as "1,234.5" and 1000 as "1,000".
            holder.scoreText.setText(new DecimalFormat("#,##0.##").format(p.getScore()));
            // A cash prize takes precedence over a Z prize, so a player with both shows only cash.
            // With neither, the text is cleared because rows are recycled.
            if (p.getCashPrize() > 0) {
                holder.prizeText.setText(getString(R.string.skz_leader_winnings_cash_fmt, p.getCashPrize()));
            } else if (p.getZPrize() > 0) {
                holder.prizeText.setText(getString(R.string.skz_leaderboard_prize_z_fmt, (double) p.getZPrize()));
            } else {
                holder.prizeText.setText("");
            }
            holder.avatarUri = p.getAvailableThumbnailUrl();
            if (holder.avatarUri != null) {
                Picasso.with(getActivity()).load(holder.avatarUri).into(holder.avatarImage);
            }
            holder.flagUri = p.getFlagUrl();
            if (holder.flagUri != null) {
                Picasso.with(getActivity()).load(holder.flagUri).error(R.drawable.ic_flag_unknown).into(holder.customFlagImage);
            }
            // The first row has no divider.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.holderMyPlayer = mMe;
            // mMe comes from this same list, so the reference comparison finds the viewer's own
            // row.
            holder.holderReplayPlayer = p == mMe ? null : p;
        }

        @Override
        public int getItemCount() {
            // This counts the sorted list the adapter was built with, since mMatch is replaced
            // only just before a new adapter is set.
            return mMatch.getPlayers().size();
        }
    }
}

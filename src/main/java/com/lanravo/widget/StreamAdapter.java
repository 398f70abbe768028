/*
 * Feeds a RecyclerView from a list of MatchStreamItem. Each item reports its own view type,
 * onCreateViewHolder turns that type into a cancelled row or a complete row inflated from its
 * layout, and onBindViewHolder hands the holder its position and item. The four listeners given to
 * the constructor are passed only to complete-row holders, and cancelled rows receive none.
 */
package com.lanravo.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.stream.CancelledViewHolder;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.MatchStreamItemViewHolder;
import com.lanravo.stream.YourTurnViewHolder;

import java.util.List;

/**
 * The match stream: one row per MatchStreamItem, a played match, completed or still in progress
 * (TYPE_COMPLETE), or a cancelled one or declined rematch (TYPE_CANCELLED).
 */
public class StreamAdapter extends RecyclerView.Adapter<MatchStreamItemViewHolder> {
    /**
     * These are the values that items return from getViewType, which getItemViewType passes
     * through unchanged, so items must use these same numbers.
     */
    public static final int TYPE_COMPLETE = 0;
    public static final int TYPE_CANCELLED = 1;

    /**
     * This is the caller's list itself, not a copy. getItemCount and binding read it directly, so
     * a caller that changes it must notify the adapter.
     */
    private final List<MatchStreamItem> mItems;
    private final MatchListener mMatchListener;
    private final ReplayListener mReplayListener;
    private final CompleteViewHolder.StreamButtonsListener mButtonsListener;
    private final YourTurnViewHolder.CustomLeaderboardListener mLeaderboardListener;

    public interface MatchListener {
        void launchMatch(Match match);
    }

    public interface ReplayListener {
        void launchReplay(Match match);
    }

    public StreamAdapter(List<MatchStreamItem> items, MatchListener matchListener, ReplayListener replayListener,
                         CompleteViewHolder.StreamButtonsListener buttonsListener,
                         YourTurnViewHolder.CustomLeaderboardListener leaderboardListener) {
        mItems = items;
        mMatchListener = matchListener;
        mReplayListener = replayListener;
        mButtonsListener = buttonsListener;
        mLeaderboardListener = leaderboardListener;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public MatchStreamItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only TYPE_CANCELLED is tested here. Every other value, TYPE_COMPLETE or any unknown
        // number, falls through to a complete row.
        if (viewType == TYPE_CANCELLED) {
            // The row is inflated with attachToRoot false because the RecyclerView attaches rows
            // itself. The parent is still passed so that the row's layout params are applied.
            return new CancelledViewHolder(inflater.inflate(R.layout.stream_row_cancelled, parent, false));
        }
        return new CompleteViewHolder(inflater.inflate(R.layout.stream_row_complete, parent, false),
                mMatchListener, mReplayListener, mButtonsListener, mLeaderboardListener);
    }

    @Override
    public void onBindViewHolder(MatchStreamItemViewHolder holder, int position) {
        // Both holder kinds implement bind from MatchStreamItemViewHolder, so binding needs no
        // type check.
        holder.bind(position, mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}

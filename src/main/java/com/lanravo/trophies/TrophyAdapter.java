/*
 * Adapts a trophy array to RecyclerView rows. onCreateViewHolder inflates a trophy_item row whose
 * views ViewHolder caches. onBindViewHolder fills those views from the trophy at that position,
 * loads the picture with Picasso, and shows the earned label when that position is listed in the
 * earned positions.
 */
package com.lanravo.trophies;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.squareup.picasso.Picasso;

/**
 * Rows of trophies with picture, name and description. Rows at the given positions are marked as
 * earned by the signed-in user too.
 */
public class TrophyAdapter extends RecyclerView.Adapter<TrophyAdapter.ViewHolder> {
    private final Context mContext;
    private final Trophy[] mTrophies;
    private final int[] mEarnedPositions;

    public TrophyAdapter(Context context, Trophy[] trophies, int[] earnedPositions) {
        mContext = context;
        // Null arrays become empty ones, so getItemCount and isEarned need no null checks and a
        // null trophy list shows no rows.
        mTrophies = trophies == null ? new Trophy[0] : trophies;
        mEarnedPositions = earnedPositions == null ? new int[0] : earnedPositions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take the parent's layout params while RecyclerView attaches
        // it itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.trophy_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Trophy trophy = mTrophies[position];
        Picasso.with(mContext).load(trophy.getPictureUrl()).into(holder.picture);
        holder.name.setText(trophy.getName());
        holder.description.setText(trophy.getDescription());
        // Visibility is set both ways because holders are reused: a row recycled from an earned
        // trophy would otherwise keep its label.
        holder.earned.setVisibility(isEarned(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear scan on each bind; positions outside 0 to getItemCount() - 1 never match, and
     * duplicate positions are harmless.
     */
    private boolean isEarned(int position) {
        for (int earned : mEarnedPositions) {
            if (earned == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mTrophies.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final TextView description;
        final TextView earned;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.trophy_picture);
            name = view.findViewById(R.id.trophy_name);
            description = view.findViewById(R.id.trophy_description);
            earned = view.findViewById(R.id.trophy_earned);
        }
    }
}

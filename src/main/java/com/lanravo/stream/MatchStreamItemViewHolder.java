package com.lanravo.stream;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;

/**
 * Base of the match stream rows. The row view holds the collapsed row (R.id.item: avatar, title,
 * subtitle) and an expandable frame (R.id.expandable) that gets the details layout. Tapping the
 * row expands or collapses it through the ToggleListener.
 */
public abstract class MatchStreamItemViewHolder extends RecyclerView.ViewHolder {
    private static final int MAX_TITLE_LENGTH = 20;

    protected Context mContext;
    protected User mUser;
    protected View root;
    protected View item;
    protected ViewGroup expandable;
    protected AvatarImageView avatar;
    protected TextView title;
    protected TextView subtitle;
    protected ToggleListener mToggleListener;
    private int mDetailsLayout;

    public MatchStreamItemViewHolder(View aView) {
        super(aView);
        mContext = aView.getContext();
        root = aView;
        item = ViewUtils.byId(aView, R.id.item);
        expandable = ViewUtils.byId(aView, R.id.expandable);
        avatar = ViewUtils.byId(aView, R.id.avatar);
        title = ViewUtils.byId(aView, R.id.title);
        subtitle = ViewUtils.byId(aView, R.id.subtitle);
    }

    /**
     * Reads the signed-in user, shows the collapsed or expanded part as the item says, sets the
     * avatar and hooks up the toggle. A null item only refreshes the user.
     */
    public void bind(int pos, AdapterItem adapterItem) {
        mUser = LanravoUserPreferences.instance(mContext).getUser();
        if (adapterItem == null) {
            return;
        }
        MatchStreamItem streamItem = (MatchStreamItem) adapterItem;
        ViewUtils.show(item, !streamItem.toggled);
        ViewUtils.show(expandable, streamItem.toggled);
        setAvatar(streamItem);
        initializeToggleListener();
        mToggleListener.update(streamItem);
    }

    /**
     * The opponent's avatar.
     */
    public void setAvatar(MatchStreamItem streamItem) {
        Player them = getOpponent(streamItem);
        if (them != null) {
            avatar.setPlayerIdAndAvatar(them.getUserId(), them.getAvailableThumbnailUrl());
        }
    }

    protected void setDetailsView(int layout) {
        mDetailsLayout = layout;
    }

    /**
     * Inflates the details layout set by setDetailsView into the expandable frame.
     */
    protected View inflateDetails() {
        expandable.removeAllViews();
        View details = LayoutInflater.from(root.getContext()).inflate(mDetailsLayout, expandable, false);
        expandable.addView(details);
        return details;
    }

    /**
     * Makes the row's tap toggle it; the holder hears the toggle when it is a Callback.
     */
    protected void initializeToggleListener() {
        if (mToggleListener == null) {
            mToggleListener = new ToggleListener(this instanceof ToggleListener.Callback ? (ToggleListener.Callback) this : null);
        }
        root.setOnClickListener(mToggleListener);
    }

    /**
     * The signed-in user's player in the match, or null.
     */
    protected Player getUser(MatchStreamItem streamItem) {
        return mUser == null ? null : streamItem.match.getPlayerByUser(mUser);
    }

    /**
     * The first player who is not the signed-in user, or null.
     */
    protected Player getOpponent(MatchStreamItem streamItem) {
        Match match = streamItem.match;
        for (Player p : match.getPlayers()) {
            if (mUser == null || !mUser.getId().equals(p.getUserId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * The subtitle as the string then the argument, e.g. "VS name".
     */
    protected void setSubtitle(int res, String arg) {
        subtitle.setText(mContext.getString(res) + " " + arg);
    }

    /**
     * Titles longer than 20 characters are cut to 17 and end in "...".
     */
    protected String abbreviateTitle(String aTitle) {
        if (aTitle == null || aTitle.length() <= MAX_TITLE_LENGTH) {
            return aTitle;
        }
        return aTitle.substring(0, MAX_TITLE_LENGTH - 3) + "...";
    }

    /**
     * Flips the bound item's expanded state when the row is tapped and tells the callback.
     */
    public static class ToggleListener implements View.OnClickListener {
        private final Callback mCallback;
        private MatchStreamItem mItem;

        public interface Callback {
            void onToggle(boolean toggled, MatchStreamItem streamItem);
        }

        public ToggleListener(Callback callback) {
            mCallback = callback;
        }

        public void update(MatchStreamItem streamItem) {
            mItem = streamItem;
        }

        @Override
        public void onClick(View v) {
            if (mItem == null) {
                return;
            }
            mItem.toggled = !mItem.toggled;
            if (mCallback != null) {
                mCallback.onToggle(mItem.toggled, mItem);
            }
        }
    }
}

/*
 * Picasso loads the avatar url into the view, and each call replaces the click listener with one
 * bound to the new user id. A tap navigates only when the view's context is a HomeActivity and the
 * id is non-null.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.squareup.picasso.Picasso;

/**
 * A player's avatar: loads the picture from its url and, inside the home screen, opens the
 * player's profile when tapped.
 */
public class AvatarImageView extends ImageView {

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdAndAvatar(final String userId, String avatarUrl) {
        Picasso.with(getContext()).load(avatarUrl).into(this);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context that only wraps the activity fails this check, so the tap then does
                // nothing.
                if (getContext() instanceof HomeActivity && userId != null) {
                    ((HomeActivity) getContext()).navigateTo(ProfileFragment.newInstance(userId));
                }
            }
        });
    }
}

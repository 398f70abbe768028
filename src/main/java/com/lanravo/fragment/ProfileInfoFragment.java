/*
 * Fetches the signed-in user's profile once the activity exists and writes it into the header
 * views; the root view kept from onCreateView is what the callback fills. It shows the same header
 * fields as the full profile screen, without the shoutout, buttons or match stream.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.UserProfile;
import com.lanravo.util.DateUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import retrofit.LanravoError;

/**
 * The signed-in user's profile: avatar, name, joined date and trophies.
 */
public class ProfileInfoFragment extends BaseHomeFragment {

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile_info, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id comes from the stored user, so a signed-in user is a precondition for this
        // screen.
        String userId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        ApiClient.getInstance(getActivity()).user().getUserProfile(userId,
                new LanravoCallback<UserProfile>(getActivity(), true, true) {
                    @Override
                    public void success(UserProfile profile) {
                        // The response can arrive after the fragment is gone; the check stops
                        // writes to dead views and getString calls that need an attached activity.
                        if (isAdded()) {
                            showProfile(profile);
                        }
                    }

                    // A failure does nothing, so the header stays as the layout left it.
                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }

    private void showProfile(UserProfile profile) {
        Picasso.with(getActivity()).load(profile.getAvatarUrl()).into((ImageView) byId(mRootView, R.id.skz_profile_info_avatar));
        TextView name = byId(mRootView, R.id.skz_profile_info_name);
        name.setText(profile.getUsername());
        TextView joined = byId(mRootView, R.id.skz_profile_info_joined);
        joined.setText(getString(R.string.skz_profile_joined,
                DateUtils.toCurrentSystemDateFormat(getActivity(), profile.getJoinedDate())));
        TextView trophies = byId(mRootView, R.id.skz_profile_info_trophies);
        // Reads as the title, a colon, then the progress format filled with earned then total; for
        // example, 3 earned of 10 are passed in that order.
        trophies.setText(getString(R.string.skz_trophies_title) + ": " + getString(R.string.skz_progressbar_format,
                profile.getTrophiesEarned(), profile.getTrophiesTotal()));
    }
}

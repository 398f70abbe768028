/*
 * Welcome screen for a returning user, showing a background, the user's avatar and name, and two
 * actions. The user comes in through newInstance's argument bundle and is read in onCreate before
 * onCreateView uses it. Continuing opens HomeActivity and then sends a check-in whose outcome is
 * only logged; the underlined link opens sign-in for a different account.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import retrofit.LanravoError;
import retrofit.client.Response;

public class WelcomeExistingFragment extends Fragment {
    /**
     * Argument key for the parcelled user.
     */
    private static final String ARG_USER = ".user";

    private User mUser;

    /**
     * The user travels in the arguments bundle, so it is available again when the fragment is
     * recreated.
     */
    public static WelcomeExistingFragment newInstance(User user) {
        WelcomeExistingFragment frag = new WelcomeExistingFragment();
        frag.setArguments(new Bundle());
        frag.getArguments().putParcelable(ARG_USER, user);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        View result = inflater.inflate(R.layout.welcome_existing, container, false);

        ImageView bg = ViewUtils.byId(result, R.id.skz_fragment_welcome_existing_bg);
        // fit() resizes the image to the ImageView's measured size, so loading waits until the
        // view is laid out.
        Picasso.with(getActivity()).load(R.drawable.bg_unlocked).fit().into(bg);

        ImageView avatar = ViewUtils.byId(result, R.id.avatar);
        Picasso.with(getActivity()).load(mUser.getAvatarUrl()).fit().into(avatar);

        TextView username = ViewUtils.byId(result, R.id.username);
        username.setText(mUser.getUsername());

        TextView differentUser = ViewUtils.byId(result, R.id.different_user_sign_in);
        // The username is inserted into the formatted string, and the text is underlined through
        // its Paint.
        differentUser.setText(getString(R.string.skz_different_user_sign_in, mUser.getUsername()));
        differentUser.getPaint().setUnderlineText(true);

        // Both listeners are field initializers, so they already exist when onCreateView runs.
        ViewUtils.byIdWithClick(result, R.id.button, mNextListener);
        ViewUtils.byIdWithClick(result, R.id.different_user_sign_in, mSignInListener);

        return result;
    }

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                // HomeActivity is started before the check-in is sent; the request is not awaited
                // and its callbacks only log.
                getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
                ApiClient.getInstance(getActivity())
                        .user()
                        .userCheckin(mUser.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(getActivity()) {
                            @Override
                            public void success(Response response) {
                                ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                            }

                            @Override
                            public void failure(LanravoError error) {
                                ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                            }
                        });
            }
        }
    };

    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows sign-in through this fragment's manager.
            SignInFragment.show(getFragmentManager());
        }
    };
}

/*
 * Builds the welcome screen in one of two modes, chosen in onCreateView from the returning
 * argument and the stored user. A returning player with a stored user gets the new-player section
 * hidden and WelcomeExistingFragment placed as a child; anyone else gets the Get Started and Sign
 * In buttons wired. A fragment built without newInstance has no arguments and counts as new.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

/**
 * The welcome screen. A new player starts the first run (FTUEFragment) or signs in; for a
 * returning player (newInstance(true)) with a stored user it shows WelcomeExistingFragment instead.
 */
public class WelcomeFragment extends Fragment {

    /**
     * Key of the flag in the arguments, which survive recreation.
     */
    private static final String ARG_RETURNING = ".returning";

    public static WelcomeFragment newInstance(boolean aReturning) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_RETURNING, aReturning);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // Missing arguments read as false.
        boolean returning = getArguments() != null && getArguments().getBoolean(ARG_RETURNING);
        User user = LanravoUserPreferences.instance(getActivity()).getUser();

        // The flag alone is not enough: newInstance(true) with no stored user still shows the
        // new-player buttons.
        if (returning && user != null) {
            ViewUtils.byId(view, R.id.skz_welcome_new_player).setVisibility(View.GONE);
            // Added only on first creation; after recreation the child fragment manager restores
            // it, so a second copy is not stacked.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.skz_welcome_existing_container, WelcomeExistingFragment.newInstance(user))
                        .commit();
            }
        } else {
            ViewUtils.byIdWithClick(view, R.id.skz_welcome_get_started, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes this screen's place in WelcomeActivity's container, under the tag its
                    // back handling looks for.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.contents_container, new FTUEFragment(), FTUEFragment.TAG)
                            .commitAllowingStateLoss();
                }
            });
            ViewUtils.byIdWithClick(view, R.id.skz_welcome_sign_in, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the parent's fragment manager, so sign-in is shown at the activity's
                    // level rather than inside this screen.
                    SignInFragment.show(getFragmentManager());
                }
            });
        }
        return view;
    }
}

package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.security.SecureRandom;

import retrofit.LanravoError;

/**
 * The first run. It makes the new player's account on the server with a generated password (kept
 * in the user preferences and the saved accounts until the player saves the account), shows the
 * slides (FTUESlideFragment drives the progress bar), then the avatar screen, whose Done starts the
 * first match. Back and sign-in show only with the slides; WelcomeActivity ignores back while the
 * back button is gone.
 */
public class FTUEFragment extends Fragment implements PickAvatarFragment.PickAvatarListener {

    public static final String TAG = "SKZ_FTUE_FRAGMENT";

    public enum FTUEState {
        INITIALIZED, SHOWING_SLIDES, SHOWING_VIDEO, EDITING_AVATAR, SIGN_IN_EXISTING
    }

    private static final String PASSWORD_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final String STATE_KEY = ".state";

    private FTUEState mState = FTUEState.INITIALIZED;
    private ProgressBar mProgressBar;
    private View mBackButton;
    private View mSignIn;
    private FTUESlideFragment mSlides;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ftue, container, false);
        mProgressBar = ViewUtils.byId(view, R.id.skz_ftue_progress);
        mBackButton = ViewUtils.byIdWithClick(view, R.id.skz_ftue_back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the welcome screen, which greets the account just made.
                getFragmentManager().beginTransaction().remove(mSlides)
                        .replace(R.id.contents_container, WelcomeFragment.newInstance(true), "SKZ_WELCOME_FRAGMENT")
                        .commitAllowingStateLoss();
            }
        });
        mSignIn = ViewUtils.byIdWithClick(view, R.id.skz_ftue_sign_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignIn();
            }
        });
        FTUEState saved = savedInstanceState == null ? FTUEState.INITIALIZED
                : FTUEState.valueOf(savedInstanceState.getString(STATE_KEY));
        if (saved == FTUEState.INITIALIZED) {
            createAccount();
        } else {
            // The slides or the avatar screen come back with the activity's other fragments.
            Fragment step = getFragmentManager().findFragmentById(R.id.skz_ftue_container);
            mSlides = step instanceof FTUESlideFragment ? (FTUESlideFragment) step : null;
            setState(saved);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY, mState.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slides stop when paused; they start over when the screen comes back.
        if (mState == FTUEState.SHOWING_SLIDES && mSlides != null) {
            mSlides.startSlideShow();
        }
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    private void setState(FTUEState aState) {
        mState = aState;
        int visibility = aState == FTUEState.SHOWING_SLIDES ? View.VISIBLE : View.GONE;
        mBackButton.setVisibility(visibility);
        mSignIn.setVisibility(visibility);
    }

    /**
     * The settings come first: the slides' length (intro.video.length) is one, and a new player has
     * none stored yet.
     */
    private void createAccount() {
        setState(FTUEState.INITIALIZED);
        final FragmentActivity activity = getActivity();
        ApiClient.getInstance(activity).api().getSettings(new LanravoCallback<SettingCell[]>(activity, false, true) {
            @Override
            public void success(SettingCell[] settings) {
                LanravoPreferences.instance(activity).updateSettings(settings);
                createUser(activity);
            }

            @Override
            public void failure(LanravoError error) {
                showRetry();
            }
        });
    }

    private void createUser(final FragmentActivity activity) {
        final String password = generatePassword();
        UserApi.UserPatch newUser = new UserApi.UserPatch();
        newUser.password = password;
        ApiClient.getInstance(activity).user().createUser(newUser, new LanravoCallback<User>(activity, false, true) {
            @Override
            public void success(User user) {
                login(activity, user, password);
            }

            @Override
            public void failure(LanravoError error) {
                showRetry();
            }
        });
    }

    private void login(final FragmentActivity activity, final User user, final String password) {
        ApiClient.getInstance(activity).login(user.getUsername(), password,
                new LanravoCallback<OAuthApi.Grant>(activity, false, true) {
                    @Override
                    public void success(OAuthApi.Grant grant) {
                        LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
                        // Another player's local data goes, as on sign-in.
                        if (prefs.getUser() != null) {
                            LanravoDBHelper.getInstance(activity).clearDBOnExists();
                        }
                        prefs.updateUser(user);
                        prefs.setGeneratedPassword(password);
                        AccountAuthController.getInstance(activity).addAccount(user, password);
                        if (isAdded()) {
                            showSlides();
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                        showRetry();
                    }
                });
    }

    /**
     * Try again makes the account again; Cancel goes back to the welcome screen.
     */
    private void showRetry() {
        if (!isAdded()) {
            return;
        }
        GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR,
                new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        createAccount();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contents_container, new WelcomeFragment(), "SKZ_WELCOME_FRAGMENT")
                                .commitAllowingStateLoss();
                    }
                }).show(getFragmentManager());
    }

    private void showSlides() {
        setState(FTUEState.SHOWING_SLIDES);
        mProgressBar.setProgress(0);
        mSlides = new FTUESlideFragment();
        mSlides.setTargetFragment(this, 0);
        // The slides and the avatar screen share this fragment's manager: it is their target.
        getFragmentManager().beginTransaction()
                .replace(R.id.skz_ftue_container, mSlides)
                .commitNowAllowingStateLoss();
        if (isResumed()) {
            mSlides.startSlideShow();
        }
    }

    /**
     * The slides leave while the sign-in screen shows; closing it without signing in brings them
     * back from the start.
     */
    private void showSignIn() {
        SignInFragment signIn = SignInFragment.newInstance(mState);
        signIn.setListener(new SignInFragment.OnViewDestroyListener() {
            @Override
            public void onViewDestroyListener() {
                if (isAdded()) {
                    showSlides();
                }
            }
        });
        getFragmentManager().beginTransaction().remove(mSlides).commitAllowingStateLoss();
        mSlides = null;
        setState(FTUEState.SIGN_IN_EXISTING);
        // In the child manager: closing it runs showSlides outside the slides' manager's transaction.
        signIn.show(getChildFragmentManager(), "SIGN_IN");
    }

    /**
     * Called by the slides when they end. From here on the first run counts as seen.
     */
    public void launchAvatarScreen() {
        if (!isAdded()) {
            return;
        }
        setState(FTUEState.EDITING_AVATAR);
        mProgressBar.setProgress(100);
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        prefs.setHasSeenFTUE(true);
        prefs.setFirstLaunch(false);

        PickAvatarFragment avatar = PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar, R.drawable.bg_app, false);
        avatar.setStartGameOnFinish(true);
        avatar.setTargetFragment(this, 0);
        getFragmentManager().beginTransaction()
                .replace(R.id.skz_ftue_container, avatar)
                .commitAllowingStateLoss();
        mSlides = null;
    }

    /**
     * The avatar screen ends here only when it found no first match: Home opens without one.
     */
    @Override
    public void onPickComplete(User aUser) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            if (activity instanceof WelcomeActivity) {
                activity.finish();
            }
        }
    }

    private static String generatePassword() {
        SecureRandom random = new SecureRandom();
        // One upper-case letter, one lower-case letter and one digit first, then any of them.
        StringBuilder password = new StringBuilder()
                .append(PASSWORD_CHARS.charAt(random.nextInt(24)))
                .append(PASSWORD_CHARS.charAt(24 + random.nextInt(25)))
                .append(PASSWORD_CHARS.charAt(49 + random.nextInt(8)));
        while (password.length() < 16) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}

/*
 * Shows a full-screen dialog for signing in to an existing account with a username and password. A
 * tap on sign-in calls login. On success it clears the local database when a different user was
 * stored, then fetches the user through getUserCallback. That callback stores the user, sends a
 * check-in, marks the tutorial and first-launch flags done, saves the credentials to the device
 * account and opens HomeActivity. The first-launch state passed to newInstance is kept in the
 * arguments. onDestroyView uses it to decide whether to call the back listener, which a successful
 * sign-in clears.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Fragment for signing back into an existing Lanravo account.
 */
public class SignInFragment extends OverlayDialogFragment  {
    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * Bundle key that newInstance writes and onCreate reads back as prevState.
     */
    private static final String FTUEStateKey = SignInFragment.class.getClass().getSimpleName()
            + ".FTUEState";

    private LanravoUserPreferences mPrefs;
    private ApiClient mApi;
    private UserApi mUserApi;
    private AccountAuthController mAccountController;

    EditText mUsername;
    EditText mPassword;
    Button mSignIn;

    /**
     * Cleared once the signed-in user is fetched so onDestroyView does not call it after a
     * sign-in.
     */
    private OnViewDestroyListener handleSignInScreenBackListener = null;

    /**
     * Name of the first-launch state this dialog was opened from. It stays null when the dialog
     * was made with show or when no state was stored.
     */
    private String prevState = null;

    /**
     * A null manager is ignored, and the dialog is then created without arguments, so prevState
     * stays null.
     */
    public static void show(FragmentManager manager) {
        if (manager != null) {
            SignInFragment dialog = new SignInFragment();
            dialog.show(manager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoUserPreferences.instance(activity);
        mApi = ApiClient.getInstance(activity);
        mUserApi = mApi.user();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountController = AccountAuthController.getInstance(getActivity());

        Bundle args = getArguments();

        if ((args != null) && (args.getString(FTUEStateKey) != null)) {
            prevState = args.getString(FTUEStateKey);
        }
    }

    /**
     * Intended to capture the state from FTUEFragment
     * @param state: most recent state FTUE was at before starting SignIn process
     * @return frag: fragment with state stored
     */
    public static SignInFragment newInstance(FTUEFragment.FTUEState state) {
        Bundle bundle = new Bundle();

        // Each case stores the enum constant's name as a string; a value matching none of the
        // cases leaves the bundle empty, so prevState stays null.
        switch (state) {
            case INITIALIZED: bundle.putString(FTUEStateKey, "INITIALIZED");
                break;
            case SHOWING_SLIDES: bundle.putString(FTUEStateKey, "SHOWING_SLIDES");
                break;
            case SHOWING_VIDEO: bundle.putString(FTUEStateKey, "SHOWING_VIDEO");
                break;
            case EDITING_AVATAR: bundle.putString(FTUEStateKey, "EDITING_AVATAR");
                break;
            case SIGN_IN_EXISTING: bundle.putString(FTUEStateKey, "SIGN_IN_EXISTING");
                break;
        }

        SignInFragment frag = new SignInFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        setFullscreen(true);
        View result = inflater.inflate(R.layout.fragment_sign_in, container, false);

        ImageView bg = byId(result, R.id.skz_sign_in_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        mUsername = byId(result, R.id.sign_in_username);
        mPassword = byId(result, R.id.sign_in_password);

        mSignIn = byId(result, R.id.sign_in);
        final TextView forgotPassword = byId(result, R.id.sign_in_forgot_password);
        // ORing in the underline flag keeps the paint's other flags, such as anti-aliasing, that
        // are already set.
        forgotPassword.getPaint().setFlags(forgotPassword.getPaint().getFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String username = mUsername.getText().toString();
                final String password = mPassword.getText().toString();

                // Disabled so repeated taps don't send duplicate logins. Only a failed login or
                // user fetch re-enables it; on success it stays disabled while the app navigates
                // away.
                mSignIn.setEnabled(false);

                // The username and password are captured when the tap happens; the database check
                // below compares the stored user with this username.
                mApi.login(username, password, new LanravoCallback(activity, false, false) {
                    @Override
                    public void success(Object o) {
                        User currentUser = mPrefs.getUser();
                        // Only clear db if there was already a user (so a different user is signing in)
                        if (currentUser != null &&
                                !mPrefs.getUser().getUsername().equals(username)) {
                            LanravoDBHelper lanravoDBHelper = LanravoDBHelper.getInstance(activity);
                            lanravoDBHelper.clearDBOnExists();
                        }

                        // The user is fetched only after login succeeds; the next steps in
                        // getUserCallback need that user's id and username.
                        mUserApi.getUser(getUserCallback(activity));
                    }

                    @Override
                    public void failure(LanravoError error) {
                        SignInErrorDialog signInErrorDialog = SignInErrorDialog.newInstance();
                        signInErrorDialog.show(fragmentManager, "sign_in_error_dialog");

                        mSignIn.setEnabled(true);
                    }
                });
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();
                forgotLoginDialog.show(fragmentManager, "forgot_login_dialog");
            }
        });

        // Forces the soft keyboard open as soon as the form is created.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return result;
    }

    private LanravoCallback<User> getUserCallback(final FragmentActivity activity) {
        // The fragment manager is captured when the callback is built, and the failure dialog is
        // shown with that reference.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<User>(activity, false, false) {
            @Override
            public void success(User user) {
                // Clearing this before the activity changes stops onDestroyView from running the
                // back listener after a successful sign-in.
                handleSignInScreenBackListener = null;

                // Since user has signed in, already have the right username/password
                LanravoPreferences.instance(activity).setShouldForceSaveAccount(false);

                mPrefs.updateUser(user);

                // notify the back end that the user checked in on this device
                mUserApi.userCheckin(user.getId(), new UserApi.DummyRequest(),
                        new LanravoCallback<Response>(activity) {
                            @Override
                            public void success(Response dummy) {
                                ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                            }

                            @Override
                            public void failure(LanravoError error) {
                                ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                            }
                        });
                // These flags skip the main tutorial and the first-launch screens on later
                // launches for a user who signed in.
                LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
                LanravoUserPreferences.instance(activity).setFirstLaunch(false);
                LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);

                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggles the keyboard again, since it was forced open when the form was
                    // created.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    final Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra(HomeActivity.USER_DID_LOGIN, true);

                    // The password is read again from the field here, so the device account is
                    // saved with whatever the field holds when the user fetch returns.
                    String userPassword = mPassword.getText().toString();
                    // An existing device account for this username only gets its password updated;
                    // otherwise a new account is added for the user.
                    if (mAccountController.isAccountValid(user.getUsername())) {
                        ContraUtils.log("Account", "i", "Account exists on sign in, update password");
                        mAccountController.updateAccountPassword(user.getUsername(), userPassword);
                    } else {
                        ContraUtils.log("Account", "i", "Account does not exist on sign in, create");
                        mAccountController.addAccount(user, userPassword);
                    }

                    // Kill the FTUE activity if we're in it
                    if (activity instanceof WelcomeActivity) {
                        // The first-launch activity is finished before HomeActivity starts, so
                        // back from home does not return to it.
                        activity.finish();
                    }

                    activity.startActivity(intent);
                }
            }

            @Override
            public void failure(LanravoError error) {
                // A failed user fetch after a successful login shows the generic error and enables
                // the button again, so the user can retry.
                GeneralAlertDialog dialog = GeneralAlertDialog
                        .newInstance(R.string.skz_friendly_error_msg, false, true);
                dialog.show(fragmentManager);
                mSignIn.setEnabled(true);
            }
        };
    }

    public interface OnViewDestroyListener {
        void onViewDestroyListener();
    }

    /**
     * The listener set here is cleared by a successful sign-in and is called from onDestroyView
     * only for some states.
     */
    public void setListener(OnViewDestroyListener listener) {
        handleSignInScreenBackListener = listener;
    }

    @Override
    public void onDestroyView() {
        // The listener runs only when a state was stored and it is not SHOWING_VIDEO or
        // EDITING_AVATAR. For example, INITIALIZED or SHOWING_SLIDES call it, while a null
        // prevState calls nothing.
        if (prevState != null) {
            if (prevState.equals("SHOWING_VIDEO")) {
                // do nothing
            } else if (prevState.equals("EDITING_AVATAR")) {
                // do nothing
            } else {
                if (handleSignInScreenBackListener != null) {
                    handleSignInScreenBackListener.onViewDestroyListener();
                }
            }
        }

        super.onDestroyView();
    }
}

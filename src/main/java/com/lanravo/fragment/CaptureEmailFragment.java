/*
 * Shows a full-screen overlay where the signed-in user sets an email address and a new password
 * for their stored account. The password pair is checked locally, then a user patch is sent whose
 * old password is the credential the auth controller holds for this username. On success the
 * callback updates the stored user, the saved account password and the force-save flag, closes the
 * overlay and tells the target fragment. onAttach loads the preferences, API, user and listener
 * and onCreate gets the auth controller, both before onCreateView and before any click.
 * onCreateView picks which copy to show from the UserType in the arguments.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CaptureEmailFragment extends OverlayDialogFragment {
    /**
     * Argument key under which newInstance stores the enum constant's name; onCreateView turns it
     * back into a UserType with valueOf.
     */
    public static final String USER_TYPE = "user_type";

    /**
     * Set only when the target fragment implements CaptureEmailListener; otherwise it stays null
     * and the success callback skips the notification.
     */
    private CaptureEmailListener mListener;
    private UserApi mUserApi;

    private TextView mEmail;
    private TextView mPassword;
    private TextView mConfirmPassword;
    private CheckBox mEmailOptIn;

    private LanravoUserPreferences mPrefs;
    /**
     * User snapshot taken in onAttach; its id addresses the patch and its username keys the stored
     * credential.
     */
    private User mUser;

    private UserType mType;
    private AccountAuthController authController;

    /**
     * Checks run in a fixed order: mismatch first, then the password rules, and only then the
     * request. For example "abc1" against "abc2" shows the mismatch dialog and never reaches
     * validation. By the second check both fields are equal, so validating confirmPassword is the
     * same as validating password.
     */
    private View.OnClickListener mSubmitEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = mPassword.getText().toString();
            String confirmPassword = mConfirmPassword.getText().toString();

            // passwords mismatch
            if(!password.equals(confirmPassword)) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_password_match_error, false, true);
                dialog.show(getFragmentManager());
            } else if (!PasswordValidation.isValid(confirmPassword)) {
                // check for password validation
                int invalidPasswordMessageId = PasswordValidation.getErrorMessageResourceId();
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(invalidPasswordMessageId), false, true);
                dialog.show(getFragmentManager());
            } else {
                // The progress modal opened here is dismissed by both the success and the failure
                // branch of the callback.
                ProgressModalDialog.show(getFragmentManager());
                UserApi.UserPatch userPatch = new UserApi.UserPatch();
                userPatch.email = mEmail.getText().toString();
                userPatch.password = password;
                // The current password is not typed by the user; it is the credential the auth
                // controller has stored for this username.
                userPatch.old_password = authController.getUserCredential(mUser.getUsername());
                userPatch.email_opt_in = mEmailOptIn.isChecked();
                userPatch.username = mUser.getUsername();
                mUserApi.updateUser(mUser.getId(), userPatch, getUpdateEmailCallback());
            }
        }
    };

    /**
     * Stores the enum's name() string so the type survives fragment recreation through the
     * arguments bundle.
     */
    public static CaptureEmailFragment newInstance(UserType userType) {
        CaptureEmailFragment fragment = new CaptureEmailFragment();
        Bundle args = new Bundle();

        args.putString(USER_TYPE, userType.name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoUserPreferences.instance(activity);
        ApiClient apiClient = ApiClient.getInstance(activity);
        mUserApi = apiClient.user();
        mUser = mPrefs.getUser();

        if (getTargetFragment() instanceof CaptureEmailListener) {
            mListener = (CaptureEmailListener)getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        // Made full-screen before the layout is inflated.
        setFullscreen(true);

        View result = inflater.inflate(R.layout.fragment_capture_email, container, false);
        mEmail = byId(result, R.id.capture_email_email);
        mPassword = byId(result, R.id.capture_email_password);
        mConfirmPassword = byId(result, R.id.capture_email_confirm_password);
        byIdWithClick(result, R.id.capture_email_submit, mSubmitEmailListener);
        mEmailOptIn = byId(result, R.id.capture_email_checkbox);
        setupLoginButton(result);

        // Requires arguments holding USER_TYPE, as newInstance sets them; valueOf throws on a
        // missing or unknown name. ACCOUNT shows the non-deposit copy. DEPOSITOR shows the deposit
        // copy and hides both the bullet list and the non-deposit copy.
        mType = UserType.valueOf(getArguments().getString(USER_TYPE));
        switch (mType) {
            case ACCOUNT:
                byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.VISIBLE);
                byId(result, R.id.capture_email_deposit_copy).setVisibility(View.GONE);
                break;
            case DEPOSITOR:
                byId(result, R.id.capture_email_deposit_copy).setVisibility(View.VISIBLE);
                byId(result, R.id.save_account_bullet_list).setVisibility(View.GONE);
                byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.GONE);
                break;
            default:
                break;
        }

        LanravoPreferences prefs = LanravoPreferences.instance(getContext());
        // Applies to either user type: in virtual-currency-only mode the deposit text is replaced
        // with the purchase copy.
        if (prefs.isVirtualCurrencyOnly()) {
            ((FontTextView) byId(result, R.id.capture_email_deposit_text_view)).setText(R.string.purchase_save_account_copy);
        }

        setupBackgroundByGradient(result);

        return result;
    }

    /**
     * Returns whether the gradient was applied. Any exception from the style lookup or the
     * drawable is printed and swallowed, and the view keeps its layout background.
     */
    private boolean setupBackgroundByGradient(View view) {
        boolean success = false;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

            view.setBackgroundDrawable(background);

            System.out.println("Succesfully setup layout by gradient");
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    private Callback<User> getUpdateEmailCallback() {
        // Activity and fragment manager are captured when the request starts, so the callback uses
        // these references rather than looking them up later.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The success steps run in order: clear the generated password, store the returned
                // user, dismiss progress, and clear the force-save flag. Then the user is stored
                // again through mPrefs, the new password is saved and the summary event is
                // emitted. Only after that is the overlay closed and the listener notified.
                LanravoUserPreferences.instance(activity).removeGeneratedPassword();
                LanravoUserPreferences.instance(activity).updateUser(user);
                ProgressModalDialog.dismiss(fragmentManager);

                //update the preference to show the user is no longer temporary
                LanravoPreferences.instance(activity).setShouldForceSaveAccount(false);
                mPrefs.updateUser(user);
                // Reads the password field again, which still holds the value sent in the patch
                // unless it was edited while the request ran.
                authController.updateAccountPassword(user.getUsername(), mPassword.getText().toString());

                HomeActivity.emitRCTDeviceEvent(HomeActivity.UPDATE_USER_SUMMARY);

                dismiss();

                if (mListener != null) mListener.onAccountSaved();
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog dialog = null;
                // The server error is classified by its param. "email" gives the email validation
                // dialog built from the Retrofit error, "password" gives the not-valid message,
                // and anything else gives the general error message.
                com.lanravo.model.Error serverError = GeneralAlertDialog.errorFromRetrofitError(error);
                if (isEmailError(serverError)) {
                    dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                } else if (isPasswordError(serverError)) {
                    dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_password_not_valid));
                } else {
                    dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_general_error_msg));
                }

                if (dialog != null) {
                    // Button visibility is set through static setters on the dialog class before
                    // the dialog is shown.
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);
                    dialog.show(fragmentManager);
                }
            }
        };
    }

    /**
     * Calls equals on the literal, so an error with a null param yields false rather than
     * throwing.
     */
    private boolean isEmailError(com.lanravo.model.Error error) {
        return "email".equals((error.param));
    }

    private boolean isPasswordError(com.lanravo.model.Error error) {
        return "password".equals((error.param));
    }

    public interface CaptureEmailListener {
        void onAccountSaved();
    }

    public enum UserType {
        ACCOUNT,
        DEPOSITOR
    }

    /**
     * Opens sign-in on top of this overlay, with this fragment as its target and request code 1.
     * The transaction goes on the back stack so that Back returns here.
     */
    private void setupLoginButton(View view) {
        Button loginButton = view.findViewById(R.id.capture_user_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment frag = new SignInFragment();
                frag.setTargetFragment(CaptureEmailFragment.this, 1);
                getFragmentManager().beginTransaction()
                        .add(frag, "SIGN_IN")
                        .addToBackStack(null).commit();
            }
        });
    }
}

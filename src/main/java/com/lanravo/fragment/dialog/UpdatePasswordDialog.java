/*
 * Collects current, new and confirmation passwords and checks the new pair locally, in that order,
 * before one PATCH request goes to the server. The request carries the stored user's id and
 * username plus both passwords. Its callback, built in advance, captures the activity and fragment
 * manager. That way it can still save the returned user, update the account password and show the
 * outcome after this dialog has gone away.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.PasswordValidation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Changes the password: current, new and confirm. A mismatch or a new password PasswordValidation
 * refuses is shown and nothing is sent; the server checks the current one. On success the saved
 * account gets the new password.
 */
public class UpdatePasswordDialog extends OverlayDialogFragment {

    /**
     * These three fields are set only in onCreateView, so submit must not run before the view
     * exists.
     */
    private EditText mCurrent;
    private EditText mNew;
    private EditText mConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is discarded; the call is kept only for whatever setup the base
        // class does there.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_update_password, container, false);
        mCurrent = byId(view, R.id.skz_update_password_current);
        mNew = byId(view, R.id.skz_update_password_new);
        mConfirm = byId(view, R.id.skz_update_password_confirm);
        byIdWithClick(view, R.id.skz_update_password_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        byIdWithClick(view, R.id.skz_update_password_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /**
     * Runs the checks in a fixed order, so only the first failure is shown. For example, a new
     * password "ab" with confirmation "abc" reports the mismatch, not the validation error.
     * Nothing is sent until both checks pass.
     */
    private void submit() {
        String password = mNew.getText().toString();
        // Compares exact strings, so trailing spaces or a case difference count as a mismatch.
        if (!password.equals(mConfirm.getText().toString())) {
            GeneralAlertDialog.newInstance(R.string.skz_password_match_error, false, true).show(getFragmentManager());
        } else if (!PasswordValidation.isValid(password)) {
            GeneralAlertDialog.newInstance(getString(PasswordValidation.getErrorMessageResourceId()), false, true)
                    .show(getFragmentManager());
        } else {
            // The stored user supplies the id for the URL and the username the patch needs; a
            // missing stored user would fail here before any request.
            User user = LanravoUserPreferences.instance(getActivity()).getUser();
            UserApi.UserPatch patch = new UserApi.UserPatch();
            patch.username = user.getUsername();
            patch.password = password;
            // The current password is sent unchecked; only the server decides whether it is right.
            patch.old_password = mCurrent.getText().toString();
            // The progress modal must be dismissed by whichever callback branch runs.
            ProgressModalDialog.show(getFragmentManager());
            ApiClient.getInstance(getActivity()).user().updateUser(user.getId(), patch, getUpdateCallback(password));
        }
    }

    /**
     * aPassword is the new password, kept so the account can be updated after success without
     * reading the fields again.
     */
    private Callback<User> getUpdateCallback(final String aPassword) {
        // Activity and manager are captured now, while attached, because getActivity and
        // getFragmentManager can return null once the fragment is detached before the response
        // arrives.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(fragmentManager);
                // Stores the user object the server returned, not the local copy that was patched.
                LanravoUserPreferences.instance(activity).updateUser(user);
                AccountAuthController.getInstance(activity).updateAccountPassword(user.getUsername(), aPassword);
                // Dismissing a fragment that is no longer added would fail, so the dialog closes
                // only if still attached.
                if (isAdded()) {
                    dismiss();
                }
                // Uses the captured manager, so the success alert appears even when this dialog is
                // already gone.
                GeneralAlertDialog.newInstance(R.string.skz_password_update_successful, false, true).show(fragmentManager);
            }

            @Override
            public void failure(RetrofitError error) {
                // The progress modal is removed first so the error alert is not shown beneath it.
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(fragmentManager);
            }
        };
    }
}

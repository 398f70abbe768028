/*
 * A sign-in failure alert whose two buttons either close it or chain straight into the
 * forgot-login dialog through this fragment's own manager.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

/**
 * Shown when the server refuses a sign-in: OK goes back to the form, Forgot password opens
 * ForgotLoginDialog.
 */
public class SignInErrorDialog extends DialogFragment {

    /**
     * Takes no arguments, so the fragment needs no Bundle to be rebuilt after a configuration
     * change.
     */
    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button is given a null listener, so OK does nothing beyond the alert's own
        // automatic dismissal after any button press.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment manager is read at click time, so the forgot-login dialog
                        // is attached to the same manager that shows this alert.
                        ForgotLoginDialog.newInstance().show(getFragmentManager(), "forgot_login_dialog");
                    }
                })
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create();
    }
}

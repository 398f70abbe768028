/*
 * Takes a username or email and asks the server for a password reset. sendReset turns away empty
 * input with an alert, fills one field of a UserPatch, shows a progress modal and calls
 * resetPassword. Success closes the modal and this dialog and tells the host activity; failure
 * closes the modal and shows the error with only OK. The activity and fragment manager are
 * captured before the request, so the callbacks can still use them after the dialog has gone.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server to send a password reset to the account with the given username or email. Once
 * it is sent, the host activity (a ResetPasswordListener) tells the player.
 */
public class ForgotLoginDialog extends OverlayDialogFragment {

    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    private EditText mLogin;

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_forgot_login, container, false);
        mLogin = byId(view, R.id.skz_forgot_login_name);
        byIdWithClick(view, R.id.skz_forgot_login_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        byIdWithClick(view, R.id.skz_forgot_login_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReset();
            }
        });
        return view;
    }

    private void sendReset() {
        // Trimmed first, so input of only spaces counts as empty.
        String login = mLogin.getText().toString().trim();
        if (TextUtils.isEmpty(login)) {
            GeneralAlertDialog.newInstance(R.string.skz_forgot_login_empty, false, true).show(getFragmentManager());
            return;
        }
        // Only one of the two fields is set; the other stays null.
        UserApi.UserPatch request = new UserApi.UserPatch();
        // An "@" marks an email; anything else is taken as a username.
        if (login.contains("@")) {
            request.email = login;
        } else {
            request.username = login;
        }
        final FragmentActivity activity = getActivity();
        // Captured while attached: getFragmentManager may be null by the time the response
        // arrives.
        final FragmentManager fragmentManager = getFragmentManager();
        ProgressModalDialog.show(fragmentManager);
        ApiClient.getInstance(activity).user().resetPassword(request, new Callback<Response>() {
            @Override
            public void success(Response response, Response raw) {
                // The modal is closed first on both paths, so it never outlives the request.
                ProgressModalDialog.dismiss(fragmentManager);
                // dismiss needs an attached fragment; the listener below is told either way.
                if (isAdded()) {
                    dismiss();
                }
                // An activity that is not a ResetPasswordListener gets no call.
                if (activity instanceof ResetPasswordListener) {
                    ((ResetPasswordListener) activity).resetPasswordRequestSent();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
                // The button flags are set through static methods after the alert is built and
                // before it is shown: OK only.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(fragmentManager);
            }
        });
    }
}

/*
 * Lets the user ask for a verification link and then check whether the email is verified. Send
 * calls sendVerification, which on success swaps the message to say the link was sent and
 * refreshes the user without comment; Done refreshes and says so when the email is still
 * unverified. Each refresh stores the server's user in preferences and on the React side and
 * replaces mUser. A verified user closes the dialog, by dismiss when shown as a dialog or by
 * popping the back stack when added as a view, and then tells the target.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Asks the server to send the link that verifies the user's email, then refreshes the user. Once
 * the email is verified the dialog closes and tells its target, a VerifyEmailListener.
 */
public class VerifyEmailDialog extends OverlayDialogFragment {

    public interface VerifyEmailListener {
        void onEmailVerified();
    }

    /**
     * Rewritten as requests finish: sent, or not yet verified.
     */
    private TextView mMessage;
    /**
     * Read from the stored user on creation and replaced by each refresh; its email fills the
     * texts and its id the send request.
     */
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_verify_email, container, false);
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        mMessage = byId(view, R.id.skz_verify_email_message);
        mMessage.setText(getString(R.string.skz_verify_email_message, mUser.getEmail()));
        byIdWithClick(view, R.id.skz_verify_email_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerification();
            }
        });
        byIdWithClick(view, R.id.skz_verify_email_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUser(true);
            }
        });
        return view;
    }

    private void sendVerification() {
        ApiClient.getInstance(getActivity()).user().sendEmailVerification(mUser.getId(), new UserApi.DummyRequest(),
                new LanravoCallback<Response>(getActivity(), true, true) {
                    @Override
                    public void success(Response response) {
                        if (isAdded()) {
                            mMessage.setText(getString(R.string.skz_verify_email_sent, mUser.getEmail()));
                            // Passing false keeps the "sent" text on screen when the email is not
                            // verified yet.
                            refreshUser(false);
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }

    /**
     * Stores the server's user; a verified email closes the dialog and tells the target, otherwise
     * the dialog stays (saying so when asked by Done).
     */
    private void refreshUser(final boolean sayWhenUnverified) {
        final FragmentActivity activity = getActivity();
        ApiClient.getInstance(activity).user().getUser(new LanravoCallback<User>(activity, true, true) {
            @Override
            public void success(User user) {
                // Preferences and the React side are updated before the isAdded check, so they
                // stay current even if the dialog has gone.
                LanravoUserPreferences.instance(activity).updateUser(user);
                LanravoModule.updateUser();
                mUser = user;
                if (!isAdded()) {
                    return;
                }
                if (user.isEmailVerified()) {
                    // getShowsDialog is true when shown with show(); when added to a container,
                    // popping the back stack removes it instead.
                    if (getShowsDialog()) {
                        dismiss();
                    } else {
                        getFragmentManager().popBackStack();
                    }
                    // instanceof is false for a null target, so without a listener nobody is told.
                    if (getTargetFragment() instanceof VerifyEmailListener) {
                        ((VerifyEmailListener) getTargetFragment()).onEmailVerified();
                    }
                } else if (sayWhenUnverified) {
                    // Only Done passes true; a refresh after Send leaves the message alone.
                    mMessage.setText(R.string.skz_verify_email_not_verified);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }
}

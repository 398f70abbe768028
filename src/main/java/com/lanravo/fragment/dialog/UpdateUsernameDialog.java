package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;

/**
 * Asks for a new username (2 to 26 characters, as on the avatar screen) and hands it to the update
 * listener, which sends it to the server and then calls killProgress and dismiss.
 */
public class UpdateUsernameDialog extends OverlayDialogFragment {

    private UsernameInfoUpdateListener mUpdateListener;
    private EditText mUsername;

    public void setUpdateListener(UsernameInfoUpdateListener aListener) {
        mUpdateListener = aListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_update_username, container, false);
        mUsername = byId(view, R.id.skz_update_username_new);
        mUsername.setHint(LanravoUserPreferences.instance(getActivity()).getUser().getUsername());
        byIdWithClick(view, R.id.skz_update_username_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        byIdWithClick(view, R.id.skz_update_username_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUsername.getText().toString();
                if (username.length() < 2) {
                    GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short, false, true).show(getFragmentManager());
                } else if (username.length() > 26) {
                    GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true).show(getFragmentManager());
                } else if (mUpdateListener != null) {
                    ProgressModalDialog.show(getFragmentManager());
                    mUpdateListener.updateUsername(username);
                }
            }
        });
        return view;
    }

    /**
     * Hides the progress modal shown while the new name is on its way to the server.
     */
    public void killProgress() {
        ProgressModalDialog.dismiss(getFragmentManager());
    }
}

/*
 * Explains that an account is needed: Cancel just closes, Save opens CaptureEmailFragment in
 * account mode and closes this dialog.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;

/**
 * Says a saved account (with an email) is needed first. Save opens CaptureEmailFragment for the
 * same target fragment, so its onAccountSaved reaches the screen that asked.
 */
public class AccountRequiredDialog extends OverlayDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_account_required, container, false);
        byIdWithClick(view, R.id.skz_account_required_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        byIdWithClick(view, R.id.skz_account_required_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureEmailFragment save = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
                // The target is passed on unchanged, so the result reaches the screen that opened
                // this dialog; a null target stays null.
                save.setTargetFragment(getTargetFragment(), 0);
                // The new dialog goes on the same fragment manager under the tag "dialog"; this
                // one closes after it.
                save.show(getFragmentManager(), "dialog");
                dismiss();
            }
        });
        return view;
    }
}

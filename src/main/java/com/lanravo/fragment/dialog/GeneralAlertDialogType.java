package com.lanravo.fragment.dialog;

import android.support.annotation.StringRes;

import com.lanravo.R;

/**
 * Kinds of error GeneralAlertDialog shows for a failed request: the message and which buttons.
 * A connection error offers OK (try again, through the listener) and Cancel.
 */
public enum GeneralAlertDialogType {
    HTTP_CONNECTION_ERROR(R.string.skz_connection_problem, true, true),
    EMAIL_VALIDATION_ERROR(R.string.skz_email_not_valid, false, true);

    private final int mErrorMessage;
    private final boolean mShowCancel;
    private final boolean mShowOk;

    GeneralAlertDialogType(@StringRes int aErrorMessage, boolean aShowCancel, boolean aShowOk) {
        mErrorMessage = aErrorMessage;
        mShowCancel = aShowCancel;
        mShowOk = aShowOk;
    }

    @StringRes
    public int getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isShowCancel() {
        return mShowCancel;
    }

    public boolean isShowOk() {
        return mShowOk;
    }
}

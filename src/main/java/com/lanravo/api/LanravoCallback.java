package com.lanravo.api;

import android.support.v4.app.FragmentActivity;

import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands the body and a parsed {@link LanravoError} to its subclass. With an
 * activity it can show the progress modal while the request runs and the error dialog on failure.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    private final FragmentActivity mActivity;
    private final boolean mShowErrorDialog;
    private final boolean mShowProgress;

    /** Shows the error dialog on failure, no progress modal. */
    public LanravoCallback(FragmentActivity activity) {
        this(activity, true);
    }

    public LanravoCallback(FragmentActivity activity, boolean showErrorDialog) {
        this(activity, showErrorDialog, false);
    }

    /** The progress modal, if asked for, shows from now until the response arrives. */
    public LanravoCallback(FragmentActivity activity, boolean showErrorDialog, boolean showProgress) {
        mActivity = activity;
        mShowErrorDialog = showErrorDialog;
        mShowProgress = showProgress;
        if (mShowProgress && isActive()) {
            ProgressModalDialog.show(mActivity.getSupportFragmentManager());
        }
    }

    public abstract void success(T data);

    public abstract void failure(LanravoError error);

    @Override
    public final void success(T data, Response response) {
        hideProgress();
        success(data);
    }

    @Override
    public final void failure(RetrofitError error) {
        hideProgress();
        if (mShowErrorDialog && isActive()) {
            GeneralAlertDialog.newInstance(error).show(mActivity.getSupportFragmentManager());
        }
        failure(new LanravoError(error));
    }

    private boolean isActive() {
        return mActivity != null && !mActivity.isFinishing();
    }

    private void hideProgress() {
        if (mShowProgress && mActivity != null) {
            ProgressModalDialog.dismissAllowStateLoss(mActivity.getSupportFragmentManager());
        }
    }
}

/*
 * Shows one shoutout's text and Z price and buys it on request. newInstance writes the shoutout
 * into the arguments with Gson, onCreate reads it back into mShoutout, and onCreateView fills the
 * text and price. purchase posts the buy for the stored user under a progress modal; on success
 * the modal and dialog close and the target fragment, captured before the request, receives the
 * returned shoutout, while on failure the error is shown with only OK.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Shoutout;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Offers an unowned shoutout for its price in Z. Buy purchases it on the server, which makes it the
 * active one; the target fragment (a ShoutoutListener) then gets onShoutoutPurchase.
 */
public class ShoutoutPurchaseDialog extends OverlayDialogFragment {

    private static final String ARG_SHOUTOUT = ".shoutout";

    /**
     * Rebuilt in onCreate from the arguments, so it is set before onCreateView uses it.
     */
    private Shoutout mShoutout;

    /**
     * The shoutout travels as JSON in the arguments, so it survives recreation.
     */
    public static ShoutoutPurchaseDialog newInstance(Shoutout aShoutout) {
        ShoutoutPurchaseDialog dialog = new ShoutoutPurchaseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SHOUTOUT, Lanravo.GSON.toJson(aShoutout));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments newInstance sets; an instance created otherwise has none.
        mShoutout = Lanravo.GSON.fromJson(getArguments().getString(ARG_SHOUTOUT), Shoutout.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_shoutout_purchase, container, false);
        TextView text = byId(view, R.id.skz_shoutout_purchase_text);
        text.setText(mShoutout.getText());
        TextView price = byId(view, R.id.skz_shoutout_purchase_price);
        // intValue drops any fraction, e.g. a price of 12.9 shows as 12.
        price.setText(getString(R.string.skz_shoutout_purchase_price_fmt, mShoutout.getPrice().intValue()));
        byIdWithClick(view, R.id.skz_shoutout_purchase_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        byIdWithClick(view, R.id.skz_shoutout_purchase_buy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        return view;
    }

    private void purchase() {
        // Captured while attached, since getTargetFragment and getFragmentManager may no longer
        // answer once the dialog has gone.
        final Fragment target = getTargetFragment();
        final FragmentManager fragmentManager = getFragmentManager();
        String userId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        ProgressModalDialog.show(fragmentManager);
        ApiClient.getInstance(getActivity()).user().purchaseShoutout(userId, mShoutout.getId(),
                new UserApi.DummyRequest(), new Callback<Shoutout>() {
                    @Override
                    public void success(Shoutout shoutout, Response response) {
                        // The modal is closed first on both paths, so it never outlives the
                        // request.
                        ProgressModalDialog.dismiss(fragmentManager);
                        // dismiss needs an attached fragment; the target is told either way.
                        if (isAdded()) {
                            dismiss();
                        }
                        // The listener gets the shoutout the server returned, not mShoutout.
                        if (target instanceof ShoutoutListener) {
                            ((ShoutoutListener) target).onShoutoutPurchase(shoutout);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
                        // The button flags are set through static methods after the alert is built
                        // and before it is shown: OK only.
                        GeneralAlertDialog.setShowCancelButton(false);
                        GeneralAlertDialog.setShowOkButton(true);
                        dialog.show(fragmentManager);
                    }
                });
    }
}

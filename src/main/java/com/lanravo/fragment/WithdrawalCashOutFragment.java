/*
 * Shows the cash balance and withdraws the amount typed. withdraw parses the field into a
 * BigDecimal and posts it for the stored user; on success it stores the returned user, updates the
 * React side, redraws the balance, clears the field and confirms the amount. The balance shown
 * first comes from the stored user and is replaced by the server's reply.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;

import java.math.BigDecimal;

import retrofit.LanravoError;

/**
 * Withdraws cash from the user's balance. MyAccountFragment opens it only for a verified email;
 * the server refuses more than the cash balance.
 */
public class WithdrawalCashOutFragment extends BaseHomeFragment {

    private TextView mBalance;
    private EditText mAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdrawal_cash_out, container, false);
        mBalance = byId(view, R.id.skz_withdraw_balance);
        mAmount = byId(view, R.id.skz_withdraw_amount);
        showBalance(LanravoUserPreferences.instance(getActivity()).getUser());
        byIdWithClick(view, R.id.skz_withdraw_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdraw();
            }
        });
        return view;
    }

    private void showBalance(User user) {
        // Same cash format as the transactions screen.
        mBalance.setText(getString(R.string.skz_balance_cash_fmt, user.getCashBalance()));
    }

    private void withdraw() {
        UserApi.Withdrawal withdrawal = new UserApi.Withdrawal();
        try {
            // Parsing is the only check made here: an empty or non-numeric entry such as "" or
            // "5$" throws, shows the alert and sends nothing.
            withdrawal.amount = new BigDecimal(mAmount.getText().toString().trim());
        } catch (NumberFormatException e) {
            GeneralAlertDialog.newInstance(R.string.skz_withdraw_empty_amount, false, true).show(getFragmentManager());
            return;
        }
        final FragmentActivity activity = getActivity();
        // Kept so the confirmation names the amount that was sent, even after the field is
        // cleared.
        final BigDecimal amount = withdrawal.amount;
        User user = LanravoUserPreferences.instance(activity).getUser();
        ApiClient.getInstance(activity).user().withdraw(user.getId(), withdrawal,
                new LanravoCallback<User>(activity, true, true) {
                    @Override
                    public void success(User user) {
                        // Stored before the isAdded check, so preferences stay current even if the
                        // screen has gone.
                        LanravoUserPreferences.instance(activity).updateUser(user);
                        LanravoModule.updateUser();
                        // The views, getString and the fragment manager need an attached fragment.
                        if (isAdded()) {
                            showBalance(user);
                            mAmount.setText("");
                            // The BigDecimal goes to the string's format as sent, e.g. 5.00 for an
                            // entry of "5.00".
                            GeneralAlertDialog.newInstance(getString(R.string.skz_withdraw_success, amount), false, true)
                                    .show(getFragmentManager());
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }
}

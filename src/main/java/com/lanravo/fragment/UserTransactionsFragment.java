/*
 * Shows the user's balances and transaction history. onCreateView draws the balances at once from
 * the stored user; onActivityCreated then sends two independent requests, one fetching the user,
 * storing it and redrawing the balances, the other fetching the transactions for the stored user's
 * id and listing them. The responses may arrive in either order, since each touches only its own
 * views. mRootView, set in onCreateView, is where both show methods look up those views.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The user's cash, Z and Ticketz balances and the transactions the server keeps for the user.
 */
public class UserTransactionsFragment extends BaseHomeFragment {

    /**
     * Kept so showBalances and showTransactions can find their views after onCreateView has
     * returned.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_transactions, container, false);
        // Stored values fill the screen until the fresh user arrives.
        showBalances(LanravoUserPreferences.instance(getActivity()).getUser());
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        UserApi userApi = ApiClient.getInstance(activity).user();
        userApi.getUser(new LanravoCallback<User>(activity, false) {
            @Override
            public void success(User user) {
                // Stored before the isAdded check, so preferences stay current even if the screen
                // has gone.
                LanravoUserPreferences.instance(activity).updateUser(user);
                // getString and the views need an attached fragment.
                if (isAdded()) {
                    showBalances(user);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
        // The id comes from the stored user, so this request need not wait for the user request
        // above.
        String userId = LanravoUserPreferences.instance(activity).getUser().getId();
        userApi.getTransactions(userId, new LanravoCallback<UserApi.Transaction[]>(activity, true, true) {
            @Override
            public void success(UserApi.Transaction[] transactions) {
                if (isAdded()) {
                    showTransactions(transactions);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }

    private void showBalances(User user) {
        TextView cash = byId(mRootView, R.id.skz_transactions_cash);
        TextView z = byId(mRootView, R.id.skz_transactions_z);
        TextView ticketz = byId(mRootView, R.id.skz_transactions_ticketz);
        // Cash goes to its format as returned; Z and Ticketz are turned into strings first.
        cash.setText(getString(R.string.skz_balance_cash_fmt, user.getCashBalance()));
        z.setText(getString(R.string.skz_balance_z_fmt, String.valueOf(user.getZBalance())));
        ticketz.setText(getString(R.string.skz_balance_ticketz_fmt, String.valueOf(user.getTicketzBalance())));
    }

    /**
     * One row a transaction: its description and signed amount, e.g. "Withdrawal -$5.00".
     */
    private void showTransactions(UserApi.Transaction[] transactions) {
        List<String> rows = new ArrayList<>();
        for (UserApi.Transaction transaction : transactions) {
            String amount;
            // Currency is matched ignoring case; anything other than cash or z, a null currency
            // included, is shown as Ticketz.
            if ("cash".equalsIgnoreCase(transaction.currency)) {
                // Sign and digits are written separately: -5 gives "-$" and "5.00", so "-$5.00";
                // 12.5 gives "$12.50".
                amount = (transaction.amount.signum() < 0 ? "-$" : "$") + String.format("%.2f", transaction.amount.abs());
            } else if ("z".equalsIgnoreCase(transaction.currency)) {
                // toPlainString writes no exponent, e.g. 1E+3 shows as "1000".
                amount = transaction.amount.toPlainString() + " Z";
            } else {
                amount = transaction.amount.toPlainString() + " Ticketz";
            }
            rows.add(transaction.description + "  " + amount);
        }
        ListView list = byId(mRootView, R.id.skz_transactions_list);
        // A new adapter each call replaces the whole list.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}

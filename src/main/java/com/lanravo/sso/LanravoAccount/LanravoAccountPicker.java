/*
 * Shows a dialog that lets the user pick one of the saved accounts from AccountAuthController and
 * reports the outcome through AccountPickerHandler. The adapter's callbacks keep the radio buttons
 * in step and record the chosen account. Deleting an account closes the dialog and reopens it, or
 * completes with null once no accounts remain. "Not Now" and cancelling complete with null.
 * "Select" completes with the account recorded by the last onSelected call, which is null if that
 * callback has not run.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

public class LanravoAccountPicker {

	public interface AccountPickerHandler {
		void completion(LanravoAccount account);
	}

	public static void displayAccountPicker(final Context context, final AccountPickerHandler onFinish) {
		ArrayList<LanravoAccount> accounts = AccountAuthController.getInstance(context).getLanravoAccounts();

		// These are one-element arrays so the anonymous listeners can write values through the
		// final locals they capture.
		final LanravoAccount[] lastSelectedAccount = new LanravoAccount[1];
		// Filled at the dialog build below, after the adapter exists, so onDeleted relies on the
		// dialog having been shown before any delete callback fires.
		final AlertDialog[] displayedDialog = new AlertDialog[1];

		AccountPickerAdapter listAdapter = new AccountPickerAdapter(context, accounts, new AccountPickerAdapter.AccountPickerAdapterHandler() {
			@Override
			public void onSelected(LanravoAccount selectedAccount, RadioButton currentButton, RadioButton lastButton) {
				// lastButton is null on the first selection, when no earlier button is checked.
				if (lastButton != null) {
					ContraUtils.log("Account", "i", "Unselecting last currentButton: " + lastButton);
					lastButton.setChecked(false);
				}

				ContraUtils.log("Account", "i", "Selecting account: " + selectedAccount);
				ContraUtils.log("Account", "i", "Selecting currentButton: " + currentButton);
				if (currentButton != null) {
					currentButton.setChecked(true);
				}
				lastSelectedAccount[0] = selectedAccount;
			}

			@Override
			public void onDeleted() {
				// close dialog
				displayedDialog[0].dismiss();

				// Show the picker again if there are still accounts.
				// If there are no accounts left, just onFinish
				if (AccountAuthController.getInstance(context).getAccountCount() > 0) {
					// Each reopening builds a fresh dialog with a re-read account list and new
					// selection state, passing the same onFinish handler on.
					displayAccountPicker(context, onFinish);
				} else {
					onFinish.completion(null);
				}
			}
		});

		// Row 0 is pre-checked here. This click listener only logs; the chosen account is tracked
		// through the adapter's onSelected.
		displayedDialog[0] = new AlertDialog.Builder(context).setTitle("Use Saved Account?").setSingleChoiceItems(listAdapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				ContraUtils.log("AP:", "i", "Selected Account" + item);
			}
		}).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContraUtils.log("AP:", "i", "Dismissed");
				onFinish.completion(null);
				dialog.dismiss();
			}
		}).setPositiveButton("Select", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContraUtils.log("AP:", "i", "Tapped Okay with selected account");
				onFinish.completion(lastSelectedAccount[0]);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			// Runs on back press or a touch outside. Plain dismiss() calls do not trigger it, so
			// "Not Now" and "Select" do not also complete with null here.
			@Override
			public void onCancel(DialogInterface dialog) {
				ContraUtils.log("AP:", "i", "Canceled");
				onFinish.completion(null);
			}
		}).show();
	}
}

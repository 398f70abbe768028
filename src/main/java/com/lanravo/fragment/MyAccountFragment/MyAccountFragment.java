/*
 * Shows the account screen: a vertical menu whose rows depend on the stored user and settings,
 * with each tapped row mapped to a dialog, a screen change or an inline dropdown. The menu list is
 * rebuilt from three flags (email missing, cash play, rename allowed), and the click listener
 * looks up a tapped position in that same list to pick an action. A username change goes through
 * updateListener, which patches the user on the server and rebuilds the menu on success. The
 * notifications row expands into radio buttons that are kept in step with a Cognito Sync dataset:
 * each choice is put into the dataset and then synchronized, and the buttons are re-checked from
 * the synced values. Logging out and switching accounts clear local state or log in again, then
 * leave through a delayed runnable.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ProfileInfoFragment;
import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also receives the capture-email and verify-email callbacks, through onAccountSaved and
 * onEmailVerified at the end of the class.
 */
public class MyAccountFragment extends ThemeableFragment implements CaptureEmailFragment.CaptureEmailListener,
        VerifyEmailDialog.VerifyEmailListener {

    private AccountAuthController authController;
    private LanravoUserPreferences userPreferences;
    /**
     * True when the stored user has a null or empty email; it picks the three-row guest menu
     * instead of the full one.
     */
    private boolean notSaved;
    /**
     * The inverse of the virtual-currency-only preference; only when true does the full menu get a
     * Withdraw row.
     */
    private boolean isCashGame;
    /**
     * Read from the stored user when the view is created and set to false after a successful
     * rename, so the username row disappears on the next rebuild.
     */
    private boolean canUpdateUsername;
    private AccountMenuRecyclerAdapter recyclerAdapter;
    /**
     * Each pair holds a string resource id and an icon id; the string id also serves as the action
     * key in onAccountItemSelected.
     */
    private List<Pair<Integer, Integer>> menuItemsList;
    private View rootView;

    // Notification preference dropdown menu items
    private RadioButton mMatchAutoButton;
    private RadioButton mMatchNotifyButton;
    private RadioButton mMatchNeverButton;
    private RadioButton mChatNotifyButton;
    private RadioButton mChatNeverButton;
    /**
     * Assigned, with the five radio buttons above, only when the dropdown is inflated, so these
     * fields stay null until the notifications row is first expanded.
     */
    private Dataset mDataset;

    /**
     * Replaced on each username tap before it is shown, so the API callbacks below stop progress
     * on the dialog that is currently showing.
     */
    private UpdateUsernameDialog mUpdateUsernameDialog;

    /**
     * Sends a patch carrying only the new username, then updates the local user, the stored
     * account name, the JS side and the menu on success.
     */
    private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
        @Override
        public void updateUsername(final String username) {
            final FragmentActivity activity = getActivity();
            UserApi.UserPatch userPatch = new UserApi.UserPatch();

            // The old name is read before the request because, after success, the stored user is
            // overwritten and authController needs both names.
            User oldUser = LanravoUserPreferences.instance(activity).getUser();
            final String oldName = oldUser.getUsername();

            userPatch.username = username;
            String userId = LanravoUserPreferences.instance(activity).getUser().getId();
            ApiClient.getInstance(activity).user().updateUser(userId, userPatch, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // Chat is disconnected and the JS side is told to refresh its user summary;
                    // the emit is skipped when React has no current context.
                    LanravoModule.disconnectChat();
                    ReactContext reactContext = HomeActivity.getHomeActivity().getReactInstanceManager().getCurrentReactContext();
                    if (reactContext != null) {
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(HomeActivity.UPDATE_USER_SUMMARY, null);
                    }
                    LanravoUserPreferences.instance(activity).updateUser(user);
                    mUpdateUsernameDialog.killProgress();
                    mUpdateUsernameDialog.dismiss();
                    // Passes the old and new names to authController, which holds the saved
                    // accounts used by the account switcher.
                    authController.updateUserName(oldName, username);
                    GeneralAlertDialog successDialog = GeneralAlertDialog.newInstance(
                            R.string.skz_username_update_successful, false, true);
                    successDialog.show(activity.getSupportFragmentManager());
                    // Clearing the flag and rebuilding the list drops the username row, so a
                    // second rename cannot be started from this screen.
                    canUpdateUsername = false;
                    updateAdapterList();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Every failure, whatever its cause, shows the username-exists message; the
                    // rename dialog stays open so another name can be tried.
                    mUpdateUsernameDialog.killProgress();
                    GeneralAlertDialog errorDialog = GeneralAlertDialog
                            .newInstance(getString(R.string.skz_username_already_exists));
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);
                    errorDialog.show(activity.getSupportFragmentManager());
                }
            });
        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_account);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; the rename callback and account switching both use it.
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // assignFields must run before setupAccountMenuRecycler because getMenuItemsList reads the
        // flags it sets.
        super.onCreateView(inflater, container, savedState);
        rootView = inflater.inflate(R.layout.fragment_account,container,false);
        setFragmentOverlayBackground();
        assignFields();
        setupAccountMenuRecycler();
        return rootView;
    }

    private void setFragmentOverlayBackground() {
        setupBackground(rootView, R.id.skz_fragment_account_background);
    }

    private void assignFields() {
        userPreferences = LanravoUserPreferences.instance(getActivity());
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
        isCashGame = !LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        canUpdateUsername = userPreferences.getUser().getCanUpdateUsername();
    }

    private void setupAccountMenuRecycler() {
        RecyclerView recyclerView = byId(rootView, R.id.account_menu_recycler);
        // The list background is the theme's primary view color with the tertiary opacity applied;
        // applyViewPrimaryColor uses the same mix for the dropdown headers.
        recyclerView.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(getContext()),
                ThemeStyleManager.getOpacityTertiary(getContext())));

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The click listener maps a tapped position to an action through this list, which
        // updateAdapterList replaces along with the adapter's.
        menuItemsList = getMenuItemsList();
        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                getContext(),
                new RecyclerItemClickListener.BaseItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position indexes menuItemsList, and the pair's string id chooses the
                        // action; the row's gradient is then restored from the darkened touch
                        // state.
                        onAccountItemSelected(menuItemsList.get(position).first);
                        setButtonGradient(
                                view,
                                ThemeStyleManager.getBtnGradientTwo(getContext())
                        );
                    }

                    @Override
                    public void onTouchDown(View view, int position){
                        // Darkens the row while pressed; onItemClick or onSwipeOutside puts back
                        // the normal gradient.
                        setButtonGradient(
                                view,
                                ThemeStyleManager.getDarkenedBtnGradientTwo(getContext())
                        );
                    }

                    @Override
                    public void onSwipeOutside(View view, int position) {
                        setButtonGradient(
                                view,
                                ThemeStyleManager.getBtnGradientTwo(getContext())
                        );
                    }
                }
        ));
    }

    /**
     * Rechecks the email before rebuilding, so the menu also switches between guest and full
     * layouts if the email has changed.
     */
    private void updateAdapterList() {
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
        menuItemsList = getMenuItemsList();
        recyclerAdapter.swapMenuItems(menuItemsList);
    }

    /**
     * For example, with an email saved, cash play on and rename allowed, this yields eight rows:
     * info, balance, withdraw, username, password, switch, notifications, logout. With no email it
     * yields three rows: save, switch, notifications.
     */
    private List<Pair<Integer, Integer>> getMenuItemsList() {
        List<Pair<Integer, Integer>> menuItemsList = new ArrayList<Pair<Integer, Integer>>();

        if (notSaved) {
            // The save row reuses the change-password icon.
            menuItemsList.add(new Pair<>(R.string.skz_my_account_save,
                    R.drawable.ic_account_change_password_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_switch,
                    R.drawable.ic_account_switch_accounts_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_notifications,
                    R.drawable.ic_account_match_notifications_2x));
        } else {
            menuItemsList.add(new Pair<>(R.string.skz_my_account_info,
                    R.drawable.ic_account_profile_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_balance,
                    R.drawable.ic_account_balance_2x));
            if (isCashGame) {
                menuItemsList.add(new Pair<>(R.string.skz_my_account_withdraw,
                        R.drawable.ic_account_withdraw_2x));
            }
            if (canUpdateUsername) {
                menuItemsList.add(new Pair<>(R.string.skz_my_account_username,
                        R.drawable.ic_account_change_username_2x));
            }
            menuItemsList.add(new Pair<>(R.string.skz_my_account_password,
                    R.drawable.ic_account_change_password_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_switch,
                    R.drawable.ic_account_switch_accounts_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_notifications,
                    R.drawable.ic_account_match_notifications_2x));
            menuItemsList.add(new Pair<>(R.string.skz_my_account_logout,
                    R.drawable.ic_account_logout_2x));
        }

        return menuItemsList;
    }

    /**
     * A null gradient leaves the row's current background unchanged.
     */
    private void setButtonGradient(View view, GradientDrawable gradientDrawable) {
        if (gradientDrawable != null) {
            LinearLayout layout =
                    byId(view, R.id.account_item_background_container);
            layout.setBackground(gradientDrawable);
        }
    }

    /**
     * Dispatches on the string resource id taken from the tapped row.
     */
    private void onAccountItemSelected(int id) {
        if (id == R.string.skz_my_account_save) {
            CaptureEmailFragment fragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
            // Makes this fragment the dialog's target; this class implements CaptureEmailListener,
            // whose onAccountSaved pops the back stack.
            fragment.setTargetFragment(this, 0);
            showDialog(fragment);
        } else if (id == R.string.skz_my_account_info) {
            navigateTo(new ProfileInfoFragment());
        }  else if (id == R.string.skz_my_account_username) {
            // A fresh dialog is kept in the field so updateListener's callbacks can stop its
            // progress and dismiss it.
            mUpdateUsernameDialog = new UpdateUsernameDialog();
            mUpdateUsernameDialog.setUpdateListener(updateListener);
            showDialog(mUpdateUsernameDialog);
        } else if (id == R.string.skz_my_account_password) {
            showDialog(new UpdatePasswordDialog());
        } else if (id == R.string.skz_my_account_withdraw) {
            withdrawalFunds();
        } else if (id == R.string.skz_my_account_balance) {
            navigateTo(new UserTransactionsFragment());
        } else if (id == R.string.skz_my_account_logout) {
            showLogOutDialog();
        } else if (id == R.string.skz_my_account_switch) {
            // With at least one saved account the picker is shown; the picker's result goes to
            // handleSelectedAccount, where null opens SwitchAccounts instead.
            if (authController.getAccountCount() > 0) {
                LanravoAccountPicker.displayAccountPicker(getContext(), new LanravoAccountPicker.AccountPickerHandler() {
                    @Override
                    public void completion(LanravoAccount selectedAccount) {
                        handleSelectedAccount(selectedAccount);
                    }
                });
            } else {
                showDialog(new SwitchAccounts());
            }
        } else if (id == R.string.skz_my_account_notifications) {
            toggleNotificationsDropDown();
        } else if (id == R.string.skz_my_account_settings) {
            showDialog(new AccountSettingsDialog());
        }
    }

    /**
     * Withdrawal is open only to a user with a verified email; otherwise VerifyEmailDialog is
     * shown, and onEmailVerified runs this method again.
     */
    private void withdrawalFunds() {
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("User: %s", user));

        if (user.isEmailVerified()) {
            navigateTo(new WithdrawalCashOutFragment());
        } else {
            VerifyEmailDialog dialog = new VerifyEmailDialog();
            // Targets this fragment, which implements VerifyEmailListener.
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        }
    }

    /**
     * Asks for confirmation before logOut; touching outside does not cancel it, and the negative
     * button only closes the dialog.
     */
    private void showLogOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.skz_logout_dialog_message)
                .setTitle(R.string.skz_logout_dialog_title)
                .setPositiveButton(R.string.skz_logout_dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logOut();
                    }
                })
                .setNegativeButton(R.string.skz_logout_dialog_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a progress modal, sends the logout event and disconnects chat right away, then after
     * 1000 ms clears the database, deletes the Firebase instance ID, clears preferences and exits.
     */
    private void logOut() {
        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.disconnectChat();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                LanravoDBHelper db = LanravoDBHelper.getInstance(getActivity());
                db.clearDB();
                LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
                LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

                // A failed delete is only logged; the logout carries on with clearing preferences
                // and exiting.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Cannot delete instance ID");
                }

                prefs.clearPrefs();
                // The tutorial flags are set after prefs is cleared, so the tutorials are marked
                // as seen in the user preferences.
                userPrefs.setSeenStoreTutorial(true);
                userPrefs.setSeenMainTutorial(true);
                userPrefs.setSeenCashTutorial(true);
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                GameUtils.exitLanravo(getActivity());
            }
        }, 1000);
    }

    /**
     * A non-null account is logged in with its stored credential; null means the picker asked to
     * add an account.
     */
    private void handleSelectedAccount(LanravoAccount account) {
        if (account != null) {
            final String accountName = account.getName();
            final FragmentActivity activity = getActivity();

            final LoginUtil util = LoginUtil.getInstance(activity);

            // The modal stays up until one of the two runnables passed to login dismisses it.
            ProgressModalDialog.show(getFragmentManager());

            util.login(
                    accountName, authController.getUserCredential(accountName),
                    new Runnable() {
                        public void run() {
                            // After a successful login, chat is disconnected and a logout event is
                            // sent for the previous user before home is relaunched.
                            LanravoModule.disconnectChat();
                            LanravoModule.sendUserLogOutEvent();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    ProgressModalDialog.dismiss(getFragmentManager());
                                    LoginUtil.launchHomeAfterSignInNoFtue(
                                            activity, false, true, true
                                    );
                                }
                            }, 300); // run function as we are leaving the fragment
                        }
                    },
                    new Runnable() { // if error show switching accounts dialogue
                        public void run() {
                            // On a failed login the modal is dismissed and the add-account dialog
                            // is offered instead.
                            ProgressModalDialog.dismiss(getFragmentManager());
                            showDialog(new SwitchAccounts());
                        }
                    },
                    true
            );
        } else {
            showDialog(new SwitchAccounts()); // user wants to add account
        }
    }

    /**
     * The notifications row's item view is a LinearLayout that has one child when collapsed;
     * expanding appends the dropdown as a second child, and the next tap removes that last child.
     * Each expansion inflates the layout anew, reassigns the button fields, opens the dataset
     * again and synchronizes.
     */
    private void toggleNotificationsDropDown() {
        boolean isChatEnabled = false;
        AccountMenuRecyclerAdapter.ViewHolder holder =
                recyclerAdapter.getHolderForItem(R.string.skz_my_account_notifications);
        LinearLayout itemContainer = (LinearLayout) holder.itemView;
        // A single child means the dropdown is not attached, so this call expands the row.
        boolean needToInflateView = itemContainer.getChildCount() == 1;
        if (needToInflateView) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dropdownLayout = (LinearLayout) inflater.inflate(
                    R.layout.notifications_dropdown_menu, itemContainer, false
            );
            // Passing the current child count as the index appends the dropdown after the row's
            // own content.
            itemContainer.addView(dropdownLayout, itemContainer.getChildCount());
            Map<String,String> settings = LanravoPreferences.instance(getContext()).getSettings();
            // Chat counts as enabled only for the exact value "TRUE"; a missing key or a value
            // such as "true" hides the chat header and cell.
            if (settings.containsKey("playerChat.enabled") && settings.get("playerChat.enabled").equals("TRUE")) {
                isChatEnabled = true;
            }
            if (!isChatEnabled) {
                FontTextView hideChatHeader = dropdownLayout.findViewById(R.id.notifications_chat_header);
                if (hideChatHeader != null) {
                    hideChatHeader.setVisibility(View.GONE);
                }
                LinearLayout hideChatCell = dropdownLayout.findViewById(R.id.chat_notif_cell);
                if (hideChatCell != null) {
                    hideChatCell.setVisibility(View.GONE);
                }
            }
            assignDropdownFields(dropdownLayout);
            // These defaults show while the sync runs; a successful sync resets all five buttons
            // from the dataset values.
            mMatchAutoButton.setChecked(true); // Set the default match notification preference to AUTO
            mChatNotifyButton.setChecked(true); // Set the default chat notification preference to Notify me
            // syncWithCognito needs mDataset, which assignDropdownFields has just set.
            syncWithCognito();
            setDropdownClickListeners(dropdownLayout);
            themeDropDownMenu(dropdownLayout);
        } else {
            itemContainer.removeViewAt(itemContainer.getChildCount() - 1);
        }
    }

    private void assignDropdownFields(LinearLayout dropdownLayout) {
        mMatchAutoButton = byId(dropdownLayout, R.id.match_item_auto_radio_button);
        mMatchNotifyButton = byId(dropdownLayout, R.id.match_item_notify_radio_button);
        mMatchNeverButton = byId(dropdownLayout, R.id.match_item_never_radio_button);
        mChatNotifyButton = byId(dropdownLayout, R.id.chat_item_notify_radio_button);
        mChatNeverButton = byId(dropdownLayout, R.id.chat_item_never_radio_button);
        mDataset = getCognitoDatasetReference();
    }

    /**
     * Builds an identity provider and a caching credentials provider from the region and pool id
     * in the game settings, then a sync manager on the application context, and opens the
     * "user.preferences" dataset, creating it locally if it does not exist.
     */
    private Dataset getCognitoDatasetReference() {
        LanravoPreferences prefs = LanravoPreferences.instance(getContext());
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider identityProvider = new LanravoIdentityProvider(
                getContext(), null, prefs.getSetting(GameSetting.COGNITO_POOL_ID), region
        );

        CognitoCachingCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(getContext(), identityProvider, region);

        CognitoSyncManager syncManager = new CognitoSyncManager(
                getContext().getApplicationContext(), region, credentialsProvider
        );

        return syncManager.openOrCreateDataset("user.preferences");
    }

    /**
     * Shows the progress modal and synchronizes the dataset; success and failure both dismiss the
     * modal on the main thread.
     */
    private void syncWithCognito() {
        ProgressModalDialog.show(getFragmentManager());
        mDataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(final Dataset dataset, List<Record> updatedRecords) {
                // Sync callbacks may arrive off the main thread, so the views are updated through
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // A null value means the key has never been set for this user.
                        final String matchValue = dataset.get("notifications.batch.match.conclude");
                        final String chatValue = dataset.get("notifications.batch.chat.message");
                        // Defaults are written first for any missing key; each write calls
                        // updateCognitoPreferences, which starts another sync, so a first open
                        // with both keys missing starts two more syncs. The buttons are then set
                        // from the values read here.
                        updateCognitoToDefaultRadioButtonsIfNotSet(matchValue, chatValue);
                        setRadioButtonsFromCognito(matchValue, chatValue);
                    }
                });
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(final DataStorageException dse) {
                // The failure may arrive off the main thread, or at once (no network) before the
                // progress modal shown above is added, so it is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // The dropdown is expanded at this point, so toggling removes it and the
                        // row collapses after a failed sync.
                        toggleNotificationsDropDown();
                        Toast.makeText(getContext(), "Preference Update Unsuccessful", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * A null value keeps the default button for its group; an unrecognized value maps to null,
     * which leaves that group with nothing checked. For example, match "NONE" with chat null
     * checks Never and Notify.
     */
    private void setRadioButtonsFromCognito(String matchValue, String chatValue) {
        RadioButton matchRadioButtonToSetAsTrue = mMatchAutoButton;
        RadioButton chatRadioButtonToSetAsTrue = mChatNotifyButton;

        if (matchValue != null) {
            matchRadioButtonToSetAsTrue = getMatchRadioButtonForValue(matchValue);
        }
        if (chatValue != null) {
            chatRadioButtonToSetAsTrue = getChatRadioButtonForValue(chatValue);
        }

        // All five are cleared first, so only the buttons chosen here end up checked.
        resetRadioButtons();

        if (matchRadioButtonToSetAsTrue != null) {
            matchRadioButtonToSetAsTrue.setChecked(true);
        }
        if (chatRadioButtonToSetAsTrue != null) {
            chatRadioButtonToSetAsTrue.setChecked(true);
        }
    }

    /**
     * The switch on a String throws on null, so callers check for null first; the three known
     * values map to the three match buttons.
     */
    private RadioButton getMatchRadioButtonForValue(String matchValue) {
        RadioButton matchRadioButtonToSetAsTrue;
        switch (matchValue) {
            case "AUTOMATIC":
                matchRadioButtonToSetAsTrue = mMatchAutoButton;
                break;
            case "INDIVIDUAL":
                matchRadioButtonToSetAsTrue = mMatchNotifyButton;
                break;
            case "NONE":
                matchRadioButtonToSetAsTrue = mMatchNeverButton;
                break;
            default:
                matchRadioButtonToSetAsTrue = null;
        }
        return matchRadioButtonToSetAsTrue;
    }

    /**
     * Chat has only two options, so "AUTOMATIC" and any other value give null.
     */
    private RadioButton getChatRadioButtonForValue(String chatValue) {
        RadioButton chatRadioButtonToSetAsTrue;
        switch (chatValue) {
            case "INDIVIDUAL":
                chatRadioButtonToSetAsTrue = mChatNotifyButton;
                break;
            case "NONE":
                chatRadioButtonToSetAsTrue = mChatNeverButton;
                break;
            default:
                chatRadioButtonToSetAsTrue = null;
        }
        return chatRadioButtonToSetAsTrue;
    }

    private void resetRadioButtons() {
        mMatchAutoButton.setChecked(false);
        mMatchNotifyButton.setChecked(false);
        mMatchNeverButton.setChecked(false);
        mChatNotifyButton.setChecked(false);
        mChatNeverButton.setChecked(false);
    }

    /**
     * Writes the default choice for each key the dataset lacks, so later syncs carry a value for
     * it.
     */
    private void updateCognitoToDefaultRadioButtonsIfNotSet(String matchValue, String chatValue) {
        if (matchValue == null) {
            updateCognitoPreferences(mMatchAutoButton);
        }
        if (chatValue == null) {
            updateCognitoPreferences(mChatNotifyButton);
        }
    }

    /**
     * Wires all five option cells; each cell and its radio button share one listener.
     */
    private void setDropdownClickListeners(LinearLayout dropdownLayout) {
        setLayoutAndButtonClickListener(
                byId(dropdownLayout, R.id.match_item_auto_cell)
        );
        setLayoutAndButtonClickListener(
                byId(dropdownLayout, R.id.match_item_notify_cell)
        );
        setLayoutAndButtonClickListener(
                byId(dropdownLayout, R.id.match_item_never_cell)
        );
        setLayoutAndButtonClickListener(
                byId(dropdownLayout, R.id.chat_item_notify_cell)
        );
        setLayoutAndButtonClickListener(
                byId(dropdownLayout, R.id.chat_item_never_cell)
        );
    }

    /**
     * The cell's first child must be its RadioButton, or the cast fails.
     */
    private void setLayoutAndButtonClickListener(LinearLayout layout) {
        layout.setOnClickListener(mClickListener);
        RadioButton button = (RadioButton) layout.getChildAt(0);
        button.setOnClickListener(mClickListener);
    }

    /**
     * Resolves the radio button whether the cell or the button itself was tapped, unchecks it and
     * saves its value; the checked state shown afterwards comes from setRadioButtonsFromCognito
     * after a successful sync.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            RadioButton radioButton;

            if (view instanceof LinearLayout) {
                radioButton = (RadioButton)((LinearLayout)view).getChildAt(0);
            } else {
                radioButton = (RadioButton)view;
            }

            radioButton.setChecked(false);
            updateCognitoPreferences(radioButton);
        }
    };

    /**
     * Maps the button to its dataset value and key. For example, the chat Never button gives
     * "NONE", which tracks PLAYER_CHAT_NOTIFICATIONS_OFF and puts "NONE" under the chat key.
     */
    private void updateCognitoPreferences(RadioButton radioButton) {
        int id = radioButton.getId();
        String preferenceValue = getCognitoValueForButton(id);

        if (isMatchButtonClick(id)) {
            mDataset.put("notifications.batch.match.conclude", preferenceValue);
        } else if (isChatButtonClick(id)){
            // These == checks compare against the same literals that getCognitoValueForButton
            // returns; Java interns string literals, so the references match.
            if (preferenceValue == "NONE") {
                CognitoTrackManager.instance(getContext()).trackEvent("PLAYER_CHAT_NOTIFICATIONS_OFF");
            } else if (preferenceValue == "INDIVIDUAL") {
                CognitoTrackManager.instance(getContext()).trackEvent("PLAYER_CHAT_NOTIFICATIONS_ON");
            }
            mDataset.put("notifications.batch.chat.message", preferenceValue);
        }

        // Syncs after any call, including an id that falls in neither group and so wrote nothing.
        syncWithCognito();
    }

    private boolean isMatchButtonClick(int id) {
        return id == R.id.match_item_auto_radio_button ||
                id == R.id.match_item_notify_radio_button ||
                id == R.id.match_item_never_radio_button;
    }

    private boolean isChatButtonClick(int id) {
        return id == R.id.chat_item_notify_radio_button ||
                id == R.id.chat_item_never_radio_button;
    }


    /**
     * The match buttons map to "AUTOMATIC", "INDIVIDUAL" or "NONE", the chat buttons to
     * "INDIVIDUAL" or "NONE", and any other id to null.
     */
    private String getCognitoValueForButton(int id) {
        return id == R.id.match_item_auto_radio_button ? "AUTOMATIC" :
                id == R.id.match_item_notify_radio_button ? "INDIVIDUAL" :
                        id == R.id.match_item_never_radio_button ? "NONE" :
                                id == R.id.chat_item_notify_radio_button ? "INDIVIDUAL" :
                                        id == R.id.chat_item_never_radio_button ? "NONE" : null;
    }

    /**
     * Tints both section headers and styles the text of both headers and all five options.
     */
    private void themeDropDownMenu(LinearLayout dropdownLayout) {
        final FontTextView matchNotificationHeader =
                dropdownLayout.findViewById(R.id.notifications_match_header);

        final FontTextView chatNotificationHeader =
                dropdownLayout.findViewById(R.id.notifications_chat_header);

        applyViewPrimaryColor(matchNotificationHeader);
        applyViewPrimaryColor(chatNotificationHeader);
        themeDropDownText(matchNotificationHeader);
        themeDropDownText(chatNotificationHeader);

        themeDropDownText(dropdownLayout.findViewById(R.id.match_item_auto_text));
        themeDropDownText(dropdownLayout.findViewById(R.id.match_item_notify_text));
        themeDropDownText(dropdownLayout.findViewById(R.id.match_item_never_text));
        themeDropDownText(dropdownLayout.findViewById(R.id.chat_item_notify_text));
        themeDropDownText(dropdownLayout.findViewById(R.id.chat_item_never_text));
    }

    private void applyViewPrimaryColor(View view) {
        view.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(
                ThemeStyleManager.getViewPrimaryColor(getContext()),
                ThemeStyleManager.getOpacityTertiary(getContext())
        ));
    }

    /**
     * Sets the primary text color and a black shadow with radius 2 and a 2px downward offset. The
     * line count is read in a posted runnable because it is only known after layout; text that
     * wraps gets the smaller fixed height.
     */
    private void themeDropDownText(final FontTextView textView) {
        textView.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));
        textView.setShadowLayer(2, 0, 2, Color.parseColor("#000000"));
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (textView.getLineCount() > 1) {
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(
                            R.dimen.notifications_item_text_small_device_height
                    );
                    textView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Runs the withdrawal path again, which re-reads the stored user and checks verification
     * before navigating.
     */
    @Override
    public void onEmailVerified() {
        withdrawalFunds();
    }

    /**
     * Pops the top entry of the activity's support fragment back stack once the email is saved.
     */
    @Override
    public void onAccountSaved() {
        FragmentActivity activity = getActivity();
        activity.getSupportFragmentManager().popBackStack();
    }
}

/*
 * Drives the My Account screen end to end on a Robolectric Home activity: each test opens the
 * account menu, taps a row the way a finger would, fills the dialog that row opens, and then
 * checks both the screen and the JSON state held by the test host's server. Shared private helpers
 * find the account rows, read texts, catch newly shown alerts and look players up in server state.
 * The field home is set by openAccount or startHomeAsNewPlayer, and every helper reads it, so one
 * of those two must run first in each test. Waiting goes through TestHost.waitFor, and tapRow,
 * logOut and homeRestarted also advance the main looper.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.regions.Regions;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

/** The My Account screen's jobs, each from its row in the drawer's My Account screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MyAccountFragmentTest {
    /**
     * A new TestHost per test supplies the application, the server state and the Home launcher, so
     * no test sees another test's players or balances.
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Set at the start of each test by openAccount, startHomeAsNewPlayer or host.startHome; the
     * helpers below all dereference it.
     */
    private HomeActivity home;

    @Test
    public void infoShowsTheProfile() {
        openAccount();
        tapRow(R.string.skz_my_account_info);
        // The profile loads asynchronously, so the test waits for the name before it reads the
        // trophy line.
        TestHost.waitFor(() -> "lana".equals(text(home.findViewById(R.id.skz_profile_info_name))));
        assertEquals("Trophies: 1 of 2", text(home.findViewById(R.id.skz_profile_info_trophies)));
    }

    @Test
    public void balanceShowsTheBalancesAndTransactions() {
        openAccount();
        // Adds one entry-fee transaction before the Balance row is opened, so the list must hold
        // exactly one item and Z drops to the asserted 480.
        host.server.joinMatch("1", "10");
        tapRow(R.string.skz_my_account_balance);
        // The list view only exists once the Balance screen is shown, so the null check comes
        // before the cast and count.
        TestHost.waitFor(() -> home.findViewById(R.id.skz_transactions_list) != null
                && ((ListView) home.findViewById(R.id.skz_transactions_list)).getCount() == 1);
        assertEquals("Z: 480", text(home.findViewById(R.id.skz_transactions_z)));
        assertEquals("Cash: $25.00", text(home.findViewById(R.id.skz_transactions_cash)));
        assertEquals("Entry fee: Quick Duel  -20 Z",
                ((ListView) home.findViewById(R.id.skz_transactions_list)).getItemAtPosition(0));
    }

    @Test
    public void withdrawVerifiesTheEmailFirstThenLowersTheCash() {
        openAccount();
        tapRow(R.string.skz_my_account_withdraw);
        // Withdraw first asks for email verification; pressing send marks the email verified on
        // the server, and only then does the amount field appear.
        click(R.id.skz_verify_email_send);
        TestHost.waitFor(() -> home.findViewById(R.id.skz_withdraw_amount) != null);
        assertTrue(user("1").get("email_verified").getAsBoolean());

        // 100 is over the starting cash of 25, so the screen refuses it with an alert and nothing
        // changes; 10 is then accepted, and 25 - 10 leaves the 15 checked on screen and on the
        // server.
        assertEquals("Enter an amount up to your cash balance", alertAfter(() -> withdraw("100")));
        withdraw("10");
        TestHost.waitFor(() -> "Cash: $15.00".equals(text(home.findViewById(R.id.skz_withdraw_balance))));
        assertEquals(15, user("1").get("cash_balance").getAsInt());
    }

    @Test
    public void verifyEmailFromTheReactRouteSendsTheLinkAndRefreshesTheUser() {
        home = host.startHome();
        // Opens the verification screen through the React module's route, not through the account
        // menu, so Home is started directly and openAccount is not used.
        home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class)
                .gotoDestination("EmailVerification", null, null);
        TestHost.waitFor(() -> home.findViewById(R.id.skz_verify_email_done) != null);
        // Pressing done before any link was sent must leave the not-verified message in place
        // rather than close the screen.
        home.findViewById(R.id.skz_verify_email_done).performClick();
        String notYet = home.getString(R.string.skz_verify_email_not_verified);
        TestHost.waitFor(() -> notYet.equals(text(home.findViewById(R.id.skz_verify_email_message))));

        home.findViewById(R.id.skz_verify_email_send).performClick();
        // The send has to refresh the locally stored user as well as the server record, and
        // afterwards the send button is removed from the screen.
        TestHost.waitFor(() -> LanravoUserPreferences.instance(home).getUser().isEmailVerified());
        assertTrue(user("1").get("email_verified").getAsBoolean());
        TestHost.waitFor(() -> home.findViewById(R.id.skz_verify_email_send) == null);
    }

    @Test
    public void anEmptyWithdrawalAmountIsRefused() {
        openAccount();
        tapRow(R.string.skz_my_account_withdraw);
        click(R.id.skz_verify_email_send);
        TestHost.waitFor(() -> home.findViewById(R.id.skz_withdraw_submit) != null);
        // An empty amount is refused with its own message, and the server cash stays at its
        // starting 25.
        assertEquals(home.getString(R.string.skz_withdraw_empty_amount), alertAfter(() -> withdraw("")));
        assertEquals(25, user("1").get("cash_balance").getAsInt());
    }

    @Test
    public void changeUsernameReachesTheServerAndTheSavedAccount() {
        openAccount();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        // Saves the signed-in player with a password on the device, so the test can check that the
        // saved credential moves to the new username.
        accounts.addAccount(LanravoUserPreferences.instance(home).getUser(), "lana-pass");
        tapRow(R.string.skz_my_account_username);
        type(R.id.skz_update_username_new, "rival");
        // rival is already taken by the second player in server state, so this submit must bring
        // up the already-exists alert.
        assertEquals(home.getString(R.string.skz_username_already_exists), alertAfter(() -> click(R.id.skz_update_username_submit)));

        type(R.id.skz_update_username_new, "lana2");
        // Clears earlier React events so the UpdateUserSummary check below can only match an event
        // sent by this change.
        DeviceEventManagerModule.clearEmittedEvents();
        click(R.id.skz_update_username_submit);
        TestHost.waitFor(() -> "lana2".equals(LanravoUserPreferences.instance(home).getUser().getUsername()));
        assertEquals("lana2", user("1").get("username").getAsString());
        assertEquals("lana-pass", accounts.getUserCredential("lana2"));
        assertTrue(TestHost.event("UpdateUserSummary") != null);
        // Once the name has changed, the menu no longer offers a Username row.
        assertFalse(rows().contains(home.getString(R.string.skz_my_account_username)));
    }

    @Test
    public void afterAUsernameChangeEachRowOpensItsOwnAction() {
        openAccount();
        AccountAuthController.getInstance(home).addAccount(LanravoUserPreferences.instance(home).getUser(), "lana-pass");
        tapRow(R.string.skz_my_account_username);
        type(R.id.skz_update_username_new, "lana2");
        click(R.id.skz_update_username_submit);
        // Losing the Username row shifts every row below it up; tapping Password afterwards must
        // still open the password dialog and not the one that used to sit at that position.
        TestHost.waitFor(() -> !rows().contains(home.getString(R.string.skz_my_account_username)));
        tapRow(R.string.skz_my_account_password);
        assertTrue(dialogView().findViewById(R.id.skz_update_password_current) != null);
    }

    @Test
    public void changePasswordChecksTheFieldsThenReachesTheServer() {
        openAccount();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        accounts.addAccount(LanravoUserPreferences.instance(home).getUser(), "lana-pass");
        tapRow(R.string.skz_my_account_password);
        type(R.id.skz_update_password_current, "lana-pass");
        type(R.id.skz_update_password_new, "new-pass");
        // The confirmation differs from the new password by one letter, so the first submit must
        // fail the match check; abc then matches but is refused as not valid.
        type(R.id.skz_update_password_confirm, "new-pasz");
        assertEquals(home.getString(R.string.skz_password_match_error), alertAfter(() -> click(R.id.skz_update_password_submit)));
        type(R.id.skz_update_password_new, "abc");
        type(R.id.skz_update_password_confirm, "abc");
        assertEquals(home.getString(R.string.skz_password_not_valid), alertAfter(() -> click(R.id.skz_update_password_submit)));

        type(R.id.skz_update_password_new, "new-pass");
        type(R.id.skz_update_password_confirm, "new-pass");
        click(R.id.skz_update_password_submit);
        // Success is seen first in the device's saved credential for lana, and then by a fresh
        // login with the new password through the API client.
        TestHost.waitFor(() -> "new-pass".equals(accounts.getUserCredential("lana")));
        AtomicReference<String> signIn = new AtomicReference<>();
        ApiClient.getInstance(home).login("lana", "new-pass", new LanravoCallback<OAuthApi.Grant>(null) {
            @Override
            public void success(OAuthApi.Grant grant) {
                signIn.set("ok");
            }

            @Override
            public void failure(LanravoError error) {
                signIn.set("failed");
            }
        });
        // Login answers through a callback, so the result is collected in an AtomicReference and
        // the test waits until either branch has set it.
        TestHost.waitFor(() -> signIn.get() != null);
        assertEquals("ok", signIn.get());
    }

    @Test
    public void passwordAndUsernameChangesEndWellWhenTheDeviceHoldsNoSavedAccount() {
        openAccount();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        // No saved device account exists here, so both changes must still show their success
        // alerts even though there is no credential to update.
        assertEquals(0, accounts.getAccountCount());
        tapRow(R.string.skz_my_account_password);
        type(R.id.skz_update_password_current, "lana-pass");
        type(R.id.skz_update_password_new, "Moon-Pass-42");
        type(R.id.skz_update_password_confirm, "Moon-Pass-42");
        assertEquals(home.getString(R.string.skz_password_update_successful), alertAfter(() -> click(R.id.skz_update_password_submit)));
        tapRow(R.string.skz_my_account_username);
        type(R.id.skz_update_username_new, "lana2");
        assertEquals(home.getString(R.string.skz_username_update_successful), alertAfter(() -> click(R.id.skz_update_username_submit)));
        // After the username success alert, no fragment tagged dialog remains, and the device
        // still holds zero saved accounts.
        assertNull(dialogView());
        assertEquals(0, accounts.getAccountCount());
    }

    @Test
    public void switchAccountSignsInTheSavedAccountAndRestartsHome() {
        openAccount();
        // Saves a second account on the device, so Switch Account shows a picker of saved accounts
        // instead of the login form.
        AccountAuthController.getInstance(home).addAccount(Lanravo.GSON.fromJson("{'id':'2','username':'rival'}", User.class), "rival-pass");
        tapRow(R.string.skz_my_account_switch);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Switching signs in as rival and then starts Home again, marked with the USER_DID_LOGIN
        // extra.
        Intent next = homeRestarted();
        assertEquals("rival", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("USER_DID_LOGIN", false));
    }

    @Test
    public void switchAccountWithNoSavedAccountSignsInByName() {
        openAccount();
        tapRow(R.string.skz_my_account_switch);
        // With no saved account, Switch Account opens a login form; signing in through it also
        // saves the rival credential on the device.
        type(R.id.user_login, "rival");
        type(R.id.user_password, "rival-pass");
        click(R.id.login);
        Intent next = homeRestarted();
        assertEquals("rival", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rival-pass", AccountAuthController.getInstance(home).getUserCredential("rival"));
    }

    @Test
    public void notificationChoicesAreKeptInTheCognitoDataset() {
        openAccount();
        tapRow(R.string.skz_my_account_notifications);
        // Opens the same Cognito dataset the notifications screen writes to, so the test reads the
        // stored choices directly rather than from the radio buttons.
        Dataset dataset = preferencesDataset();
        assertEquals("AUTOMATIC", dataset.get("notifications.batch.match.conclude"));
        assertEquals("INDIVIDUAL", dataset.get("notifications.batch.chat.message"));
        // With the chat choice INDIVIDUAL, the chat section header stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.notifications_chat_header).getVisibility());

        home.findViewById(R.id.match_item_never_cell).performClick();
        // A wait whose condition is already true, used only to let pending work from the click run
        // before the dataset is read.
        TestHost.waitFor(() -> true);
        // Tapping Never stores NONE for match results and moves the radio selection from Automatic
        // to Never.
        assertEquals("NONE", dataset.get("notifications.batch.match.conclude"));
        assertTrue(((RadioButton) home.findViewById(R.id.match_item_never_radio_button)).isChecked());
        assertFalse(((RadioButton) home.findViewById(R.id.match_item_auto_radio_button)).isChecked());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void notificationsOpenFromARowBoundBeforeTheRowsAboveIt() {
        openAccount();
        RecyclerView list = home.findViewById(R.id.account_menu_recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Runs the pending scroll and layout so rows() sees the rebound children.
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(R.string.skz_my_account_notifications);
        assertTrue(((RadioButton) home.findViewById(R.id.match_item_auto_radio_button)).isChecked());
    }

    @Test
    public void notificationsOfflineSayTheUpdateFailedAndLeaveTheScreenUsable() {
        openAccount();
        // Marks the connectivity service as disconnected before the row is tapped, so loading the
        // preferences fails.
        TestHost.setConnected((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE), false);
        tapRow(R.string.skz_my_account_notifications);
        assertEquals("Preference Update Unsuccessful", ShadowToast.getTextOfLatestToast());
        // The failure must show the unsuccessful toast, leave no notification controls, and remove
        // the progress modal so the menu can still be used.
        assertNull(home.findViewById(R.id.match_item_auto_radio_button));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
    }

    @Test
    public void pushSettingsDialogStoresTheChoiceAndRegistersTheToken() {
        openAccount();
        // The account menu offers no Settings row, so the push settings dialog is shown directly
        // under the dialog tag.
        assertFalse(rows().contains(home.getString(R.string.skz_my_account_settings)));
        LanravoPreferences.instance(home).setPushEnabled(false);
        new AccountSettingsDialog().show(home.getSupportFragmentManager(), "dialog");
        TestHost.waitFor(() -> dialogView() != null);
        // Drains every service Home started, so the next started service can only come from
        // pressing update.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // drop the services Home started itself
        }
        click(R.id.checkbox);
        click(R.id.update);
        // Ticking the box and pressing update turns push on in preferences and starts
        // PushRegistrationService.
        assertTrue(LanravoPreferences.instance(home).isPushEnabled());
        Intent register = shadowOf(host.app).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), register.getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheAccountAndTheNextLaunchWelcomes() {
        openAccount();
        tapRow(R.string.skz_my_account_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the looper by one second so the delayed work after the confirmation can finish
        // Home and clear the stored user and grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(home.isFinishing());
        assertNull(LanravoUserPreferences.instance(home).getUser());
        assertNull(LanravoPreferences.instance(home).getGrant());

        // A fresh game activity launching the SDK after logout must be sent to WelcomeActivity,
        // because no user or grant is stored.
        TestHost.TestGameActivity game = Robolectric.buildActivity(TestHost.TestGameActivity.class).setup().get();
        Lanravo.launch(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveAccountSendsTheEmailWithTheGeneratedPassword() {
        // A player made with a generated password gets the save-account menu, which has three rows
        // here.
        User player = startHomeAsNewPlayer();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        openAccountScreen();
        assertEquals(3, rows().size());
        tapRow(R.string.skz_my_account_save);
        type(R.id.capture_email_email, "rival@example.com");
        type(R.id.capture_email_password, "my-pass");
        type(R.id.capture_email_confirm_password, "my-pass");
        // The first address is refused with the email-not-valid alert before anything is saved;
        // the second one goes through with the opt-in box ticked.
        assertEquals(home.getString(R.string.skz_email_not_valid), alertAfter(() -> click(R.id.capture_email_submit)));

        type(R.id.capture_email_email, "new@example.com");
        click(R.id.capture_email_checkbox);
        click(R.id.capture_email_submit);
        TestHost.waitFor(() -> "new@example.com".equals(LanravoUserPreferences.instance(home).getUser().getEmail()));
        JsonObject saved = user(player.getId());
        assertEquals("new@example.com", saved.get("email").getAsString());
        assertTrue(saved.get("email_opt_in").getAsBoolean());
        // The device credential becomes the chosen password, the generated password is removed
        // from the settings file, and the account menu closes.
        assertEquals("my-pass", accounts.getUserCredential(player.getUsername()));
        assertFalse(host.app.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE).contains("generated_password"));
        TestHost.waitFor(() -> home.findViewById(R.id.account_menu_recycler) == null);
    }

    @Test
    public void saveAccountAfterTheSavedAccountWasDeletedIsRefusedAndSavesNothing() {
        User player = startHomeAsNewPlayer();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        // Deletes the device account first, so saving fails with the general error, the server
        // email stays null and no account is saved again.
        accounts.deleteAccount(player.getUsername());
        openAccountScreen();
        tapRow(R.string.skz_my_account_save);
        type(R.id.capture_email_email, "quay.guest@example.org");
        type(R.id.capture_email_password, "Quay-Pass-5");
        type(R.id.capture_email_confirm_password, "Quay-Pass-5");
        assertEquals(home.getString(R.string.skz_general_error_msg), alertAfter(() -> click(R.id.capture_email_submit)));
        assertTrue(user(player.getId()).get("email").isJsonNull());
        assertEquals(0, accounts.getAccountCount());
    }

    /** Makes a player with a generated password as a first run does, saves it on the device and starts Home as that player. */
    private User startHomeAsNewPlayer() {
        // createUser answers through a callback; failure leaves the reference null, so the wait
        // below only ends on a created user.
        AtomicReference<User> created = new AtomicReference<>();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.password = "generated";
        ApiClient.getInstance(host.app).user().createUser(patch, new LanravoCallback<User>(null) {
            @Override
            public void success(User user) {
                created.set(user);
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
        TestHost.waitFor(() -> created.get() != null);
        // Starts Home signed in as the new player, then records the generated password in user
        // preferences and saves the account on the device, as a first run would.
        home = host.startHome(created.get().getUsername(), "generated");
        LanravoUserPreferences.instance(home).setGeneratedPassword("generated");
        AccountAuthController.getInstance(home).addAccount(created.get(), "generated");
        return created.get();
    }

    /**
     * Starts Home as the default player from the test host, then opens the account menu.
     */
    private void openAccount() {
        home = host.startHome();
        openAccountScreen();
    }

    /**
     * Taps the drawer's account entry and waits until the menu's RecyclerView exists.
     */
    private void openAccountScreen() {
        home.findViewById(R.id.menu_account).performClick();
        TestHost.waitFor(() -> home.findViewById(R.id.account_menu_recycler) != null);
    }

    /** Waits out the sign-in and the screen's delay until it starts Home again. */
    private Intent homeRestarted() {
        // Each poll advances the main looper by 100 ms, so the sign-in callback and the screen's
        // delayed restart both get a chance to run.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // peek leaves the intent in the queue so the get below can return it.
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Reads only the RecyclerView's current children, so rows scrolled off screen are missing;
     * callers that need a lower row must scroll it into view first.
     */
    private List<String> rows() {
        RecyclerView list = home.findViewById(R.id.account_menu_recycler);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(text(list.getChildAt(i).findViewById(R.id.account_menu_button_text)));
        }
        return labels;
    }

    /** Taps the row as a finger does: the menu reads touches, not clicks. */
    private void tapRow(int label) {
        RecyclerView list = home.findViewById(R.id.account_menu_recycler);
        // The label must be among the laid-out rows; otherwise indexOf gives -1 and getChildAt
        // returns null, and reading the row then throws.
        View row = list.getChildAt(rows().indexOf(home.getString(label)));
        // Touches the horizontal middle of the row, 10 px below its top, so the point falls inside
        // the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_UP comes 50 ms after ACTION_DOWN at the same point, which the menu's touch
        // handling reads as a tap; idling afterwards runs whatever the tap posted.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the amount field and presses submit; callers wait for the result themselves.
     */
    private void withdraw(String amount) {
        ((TextView) home.findViewById(R.id.skz_withdraw_amount)).setText(amount);
        home.findViewById(R.id.skz_withdraw_submit).performClick();
    }

    /**
     * Returns null when no fragment tagged dialog is shown, which click and type depend on not
     * happening.
     */
    private View dialogView() {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : dialog.getView();
    }

    private void click(int id) {
        dialogView().findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((TextView) dialogView().findViewById(id)).setText(text);
    }

    /** Does the action and gives the message of the alert it brings up. */
    private String alertAfter(Runnable action) {
        // Remembers the alert that is already shown, so an earlier alert cannot satisfy the wait
        // for the one this action brings up.
        android.support.v4.app.Fragment before = home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        action.run();
        TestHost.waitFor(() -> {
            DialogFragment now = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
            // The new fragment also needs a created Dialog before its error text can be read.
            return now != null && now != before && now.getDialog() != null;
        });
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return text(dialog.getDialog().findViewById(R.id.skz_error_text));
    }

    /**
     * Scans the users array in server state by id and fails the test with an AssertionError when
     * no player matches.
     */
    private JsonObject user(String id) {
        for (JsonElement u : host.server.state().getAsJsonArray("users")) {
            if (id.equals(u.getAsJsonObject().get("id").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + id);
    }

    /** The player's preferences dataset, opened the way the screen opens it. */
    private Dataset preferencesDataset() {
        LanravoPreferences prefs = LanravoPreferences.instance(home);
        // Region and pool id come from the game settings, so the credentials provider resolves the
        // same identity the screen uses.
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider identity = new LanravoIdentityProvider(home, null, prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);
        return new CognitoSyncManager(home, region, new CognitoCachingCredentialsProvider(home, identity, region))
                .openOrCreateDataset("user.preferences");
    }

    /**
     * Returns null for a missing view, so waits can poll before the screen exists.
     */
    private static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }
}

/*
 * Decides the first screen at startup. onCreate shows a blocking alert when the intent lists
 * startup errors; otherwise it creates the MatchManager, registers with the bus and loads
 * preferences and the stored user. onResume runs checkUserState once, which picks a
 * connection-error dialog, a welcome fragment, an account picker or a silent login with the only
 * stored account. Back either does nothing or exits Lanravo.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.FTUEFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;

/**
 * This Activity is the passthrough between FTUE and the games.
 */
public class WelcomeActivity extends PassthroughActivity implements ForgotLoginDialog.ResetPasswordListener {

    public static final String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
    /**
     * Intent extra key for an ArrayList of startup error strings read in onCreate.
     */
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";

    // Must the use preferences to determine if the user is already logged in.
    private LanravoUserPreferences mPref;
    private LanravoPreferences globalPref;

    public User mUser;

    /**
     * {@link MatchManager} used for match related calls
     */
    public MatchManager mManager;

    LoginUtil util;

    /**
     * Set before checkUserState runs, so later resumes of the same instance skip it; a recreated
     * activity starts at false again.
     */
    private boolean hasPromptedSSO = false;

    /**
     * Stays false when startup errors were shown; mPref, globalPref and mManager are then never
     * set, and onResume and onRestart skip the code that uses them.
     */
    private boolean isManifestValid = false;

    @Override
    public void onCreate(Bundle aState) {
        super.onCreate(aState);
        util = LoginUtil.getInstance(this);

        ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
        // A null or empty list counts as no errors.
        if (errors != null && errors.size() > 0) {
            // The list is flattened to one line per error: ["A", "B"] prints as "[A, B]" and
            // becomes "A\n B", each later line keeping the space that followed the comma.
            new AlertDialog.Builder(this).setTitle(R.string.skz_integration_menu_alert).setMessage(
                    getString(R.string.skz_integration_menu_failure_dialog) + "\n"
                            + errors.toString().replace("[", "").replace("]", "").replace(",", "\n")).setPositiveButton(
                    R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aDialog, int aWhich) {
                            GameUtils.exitLanravo(WelcomeActivity.this);
                        }
                    }).show();
        } else {
            isManifestValid = true;
            mManager = new MatchManager(this);
            // Undone in onStop, which unregisters and pauses the bus again; onRestart redoes it.
            SingletonBus.INSTANCE.register(this);
            SingletonBus.INSTANCE.setPaused(false);

            mPref = LanravoUserPreferences.instance(this);
            globalPref = LanravoPreferences.instance(this);
            mUser = mPref.getUser();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!hasPromptedSSO && isManifestValid) {
            hasPromptedSSO = true;
            checkUserState();

        }
    }

    public void checkUserState() {

        // Logged out but holding a grant is shown as a connection error with only an OK button; OK
        // reruns this method, so the dialog comes back until the state changes, and the negative
        // handler does nothing.
        if (!mPref.isLoggedIn() && globalPref.getGrant() != null) {
            GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment aDialog) {
                    checkUserState();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment aDialog) {

                }
            };
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(null,
                    GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
            GeneralAlertDialog.setListener(listener);
            GeneralAlertDialog.setShowCancelButton(false);
            GeneralAlertDialog.setShowOkButton(true);
            dialog.show(getSupportFragmentManager());
        } else {

            // Defaults to false when the extra is absent.
            boolean isBackFromFtue = getIntent().getBooleanExtra(IS_BACK_FROM_FTUE, false);

            // check if device contains multiple Lanravo accounts - prompt for selection if more than one account,
            // otherwise successfully signed in user
            final AccountAuthController controller = AccountAuthController.getInstance(this);


            // Cases are tried in order: no stored account gives the plain welcome screen; back
            // from FTUE or logged in gives newInstance(true); otherwise two or more accounts open
            // the picker and exactly one is signed in without asking. Example: 2 accounts, logged
            // out, not from FTUE, opens the picker.
            if (controller.getAccountCount() == 0) {
                setFragment(new WelcomeFragment());
            } else if (isBackFromFtue || mPref.isLoggedIn()) {
                setFragment(WelcomeFragment.newInstance(true));
            } else {
                if (controller.getAccountCount() > 1) {
                    LanravoAccountPicker.AccountPickerHandler handler = new LanravoAccountPicker.AccountPickerHandler() {
                        @Override
                        public void completion(LanravoAccount account) {
                            handleSelectedAccount(account);
                        }
                    };
                    LanravoAccountPicker.displayAccountPicker(this, handler);
                } else {
                    // The count is 1 on this branch, so index 0 is the single account.
                    LanravoAccount account = controller.getLanravoAccounts().get(0);
                    util.login(account.getName(), controller.getUserCredential(account.getName()), new Runnable() {
                        @Override
                        public void run() {
                            LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                            // A failed silent login falls back to the welcome screen with false.
                            setFragment(WelcomeFragment.newInstance(false));
                        }
                    }, true);
                }
            }
        }
    }

    /**
     * Handles the picker's choice; a null account goes straight to the welcome screen with false.
     * On success the progress modal is shown before home launches, and onDestroy dismisses it if
     * still up. On failure an alert offers a password reset or the sign-in screen.
     */
    private void handleSelectedAccount(LanravoAccount account) {
        if (account != null) {
            final AccountAuthController controller = AccountAuthController.getInstance(this);
            String name = account.getName();
            String pwd = controller.getUserCredential(name);
            util.login(name, pwd, new Runnable() {
                @Override
                public void run() {
                    ProgressModalDialog.show(getSupportFragmentManager());
                    LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(WelcomeActivity.this).setTitle(
                            R.string.skz_sign_in_error_title).setMessage(R.string.skz_sign_in_error_prompt);
                    alert.setNegativeButton(R.string.skz_sign_in_error_forget,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchForgotPassword();
                                }
                            });
                    alert.setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setFragment(new SignInFragment());
                        }
                    });
                    alert.create().show();
                }
            }, true);
        } else {
            setFragment(WelcomeFragment.newInstance(false));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back in front after onStop: register with the bus and resume it again, as onCreate did.
        if (isManifestValid) {
            // Skipped after startup errors because onCreate never registered in that case.
            SingletonBus.INSTANCE.register(this);
            SingletonBus.INSTANCE.setPaused(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Runs even when onCreate never registered; if unregister throws, the exception is
            // printed and setPaused(true) is skipped.
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        mManager = null;
        // Let's hide the modal in case we are still displaying it.
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    /**
     * @return gives activity the ability to get {@link MatchManager}
     */
    public MatchManager getManager() {
        return mManager;
    }

    /**
     * Helper method that handles placing a {@link Fragment} inside the container attached to this class.
     */
    private void setFragment(Fragment aFragment) {
        // commitAllowingStateLoss lets the login callbacks swap fragments even after state is
        // saved, where commit() would throw IllegalStateException. Each call pushes a "welcome"
        // entry onto the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.contents_container, aFragment,
                "SKZ_WELCOME_FRAGMENT").addToBackStack("welcome").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Ignore the back press if we are on the FTUE screen and its back button is not visible.
        Fragment ftueFragment = getSupportFragmentManager().findFragmentByTag(FTUEFragment.TAG);
        if (ftueFragment != null) {
            View fragmentView = ftueFragment.getView();
            if (fragmentView != null) {
                View backButton = fragmentView.findViewById(R.id.skz_ftue_back_btn);
                // The FTUE screen hides its back button to lock back; a visible button lets back
                // exit as below.
                if (backButton.getVisibility() == View.GONE) {
                    return;
                }
            }
        }
        // Back never pops the fragment stack here; it always exits Lanravo after 300 ms.
        GameUtils.exitLanravoWithDelay(this, 300);
    }

    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog dialog =
                GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Reached only from the forget button of the sign-in error alert in handleSelectedAccount.
     */
    private void launchForgotPassword() {
        ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();
        forgotLoginDialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }
}

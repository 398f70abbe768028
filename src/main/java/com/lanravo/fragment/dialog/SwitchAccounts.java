/*
 * Logs the user into a different account from an overlay dialog. onAttach caches preferences, API
 * handles and the current user, and onCreate fetches the AccountAuthController. Login shows a
 * progress modal and calls LoginUtil.login with a success runnable and a failure runnable. On
 * success, the success runnable signals logout to the React side, disconnects chat and launches
 * home after a short delay. It also records the new account with its password and refreshes MoPub
 * ad units in preferences. On failure, the failure runnable hides the progress modal and shows an
 * error. Cancel either exits or just dismisses, depending on exitOnCancel.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.io.File;

import retrofit.LanravoError;

/**
 * Dialog fragment that allows the user to log into a different account
 *
 */
public class SwitchAccounts extends OverlayDialogFragment {

    private LanravoUserPreferences prefs;
    private ApiClient apiClient;
    private UserApi userApi;
    private LanravoApi lanravoApi;
    private User mCurrentUser;
    /**
     * Stays false unless setExitOnCancel is called, so cancel only dismisses by default.
     */
    private boolean exitOnCancel;

    private EditText username;
    private EditText password;

    private AccountAuthController mAccountAuthController;

    /**
     * onAttach runs before onCreate and onCreateView, so these fields are set by the time any
     * button can be tapped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefs = LanravoUserPreferences.instance(activity);
        apiClient = ApiClient.getInstance(activity);
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        mCurrentUser = prefs.getUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountAuthController = AccountAuthController.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_switch_accounts, container, false);

        username = byId(rootView, R.id.user_login);
        password = byId(rootView, R.id.user_password);
        final Button login = byId(rootView, R.id.login);
        final Button cancel = byId(rootView, R.id.cancel);
       // Captured when the view is built; the failure runnable shows its error dialog through this
       // manager, while the progress modal is dismissed through getFragmentManager() at run time.
       final  FragmentManager fragmentManager = getFragmentManager();
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                final String username = SwitchAccounts.this.username.getText().toString();
                final String password = SwitchAccounts.this.password.getText().toString();
                // The activity is captured at click time so that the delayed home launch still has
                // it after the callbacks return.
                final FragmentActivity activity = SwitchAccounts.this.getActivity();

                ProgressModalDialog.show(getFragmentManager());
                final LoginUtil util = LoginUtil.getInstance(getActivity());
                util.login(username, password, new Runnable() {
                    @Override
                    public void run() {
                        LanravoModule.sendUserLogOutEvent();
                        LanravoModule.disconnectChat();
                        // new Handler() binds to the looper of the thread running this success
                        // callback, and the home launch is posted 300 ms later on that looper.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                util.launchHomeAfterSignInNoFtue(activity, false, true, false);
                            }
                        }, 300);
                        // The user is read from preferences again here, instead of reusing
                        // mCurrentUser, because mCurrentUser was captured in onAttach and holds
                        // the account from before the switch.
                        final User current = prefs.getUser();
                        // Stores the password typed in this dialog alongside the user for the
                        // account controller.
                        mAccountAuthController.addAccount(current, password);

                        lanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]> (getActivity()) {
                            @Override
                            public void success(MoPubAdUnits[] aMoPubAdUnits) {
                                // Failure of this request only logs, so ad units in preferences
                                // keep their previous values.
                                LanravoPreferences.instance(SwitchAccounts.this.getContext()).updateMopubAdUnits(aMoPubAdUnits);
                            }

                            @Override
                            public void failure(LanravoError error) {
                                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting MoPub Settings");
                            }
                        });

                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
                        // The progress modal is removed before the toast and alert so the error is
                        // not hidden behind it.
                        ProgressModalDialog.dismiss(getFragmentManager());
                        placeholderToast("Failed to retrieve user data!");
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg,false,true);
                        dialog.show(fragmentManager);
                    }
                }, true);



            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When exitOnCancel is set, cancelling leaves Lanravo instead of returning to the
                // previous screen.
                if (exitOnCancel) {
                    GameUtils.exitLanravo(getActivity());
                } else {
                    dismiss();
                }
            }
        });

        return rootView;
    }

    /**
     * Call before the dialog is shown; the cancel handler reads the flag on each click.
     */
    public void setExitOnCancel(boolean aExitOnCancel) {
        this.exitOnCancel = aExitOnCancel;
    }

    /**
     * Reports whether "lanravo.db" exists in the application's database directory.
     */
    private boolean checkDatabase(final FragmentActivity aActivity) {
        File pathFile = aActivity.getApplicationContext().getDatabasePath("lanravo.db");
        return pathFile.exists();
    }
}

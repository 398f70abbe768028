/*
 * Runs a login in stages through asynchronous callbacks. The credentials go to ApiClient.login; on
 * success the user is fetched through userCallback, whose success resets local state, stores the
 * user and fetches settings before calling onFinish. Every failing stage shows a toast and runs
 * onFailed. The instance holds the Activity it was made for, plus API handles, a progress dialog
 * and both preference stores, all taken once in the constructor. launchHomeAfterSignInNoFtue
 * stands apart: it marks onboarding as seen and opens HomeActivity.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Utility class to perform the login process
 */
public class LoginUtil {

    /**
     * One instance at a time, for the Activity last passed in; getInstance with a different
     * Activity replaces it.
     */
    private static LoginUtil mInstance;
    private Activity activity;
    private ApiClient apiClient;
    private UserApi userApi;
    private LanravoApi lanravoApi;
    /**
     * Configured in login and dismissed by the failure paths of userCallback.
     */
    private ProgressDialog progress;
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences prefGlobal;

    private LoginUtil(Activity activity) {
        this.activity = activity;
        apiClient = ApiClient.getInstance(activity);
        userApi = apiClient.user();
        lanravoApi = apiClient.api();
        progress = new ProgressDialog(this.activity);
        mPrefs = LanravoUserPreferences.instance(this.activity);
        prefGlobal = LanravoPreferences.instance(this.activity);
    }

    /**
     * function to keep single LoginUtil instance
     */

    public static LoginUtil getInstance(Activity activity) {
        // Compared by identity: any other Activity object, even one of the same class, replaces
        // the cached instance and its dialog.
        if (mInstance == null || mInstance.activity != activity) {
            mInstance = new LoginUtil(activity);
        }
        return mInstance;
    }

    public static AlertDialog getAlertDialog(Activity activity, String msg) {
        // The dialog is only created here; callers must call show() on it.
        return new AlertDialog.Builder(activity).setTitle("Error").setMessage(msg)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Send username and password to the server using ApiClient
     * Then, if a different user was stored, clear the DB
     * then get user information from UserApi
     * @param onFinish run after a successful login
     * @param onFailed run if the login fails
     * @param mustLaunch whether to store the fetched settings
     */

    public void login(final String userName, String password, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Callers that are not a FragmentActivity pass null to LanravoCallback.
        FragmentActivity mainActivity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
        apiClient.login(userName, password, new LanravoCallback(mainActivity, false, false) {
            @Override
            public void success(Object data) {
                // The DB is cleared only when a stored user exists with a different username; the
                // comparison is case-sensitive, so "Sam" and "sam" count as different.
                if (mPrefs.getUser() != null && !mPrefs.getUser().getUsername().equals(userName)) {
                    LanravoDBHelper.getInstance(activity).clearDBOnExists();
                }
                // userCallback continues the flow; onFinish and onFailed are passed through
                // unchanged.
                userApi.getUser(userCallback(activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure(LanravoError error) {
                onFailed.run();
                // Only an exact message match picks the credentials hint; any other error shows
                // its own message.
                if (error.getMessage().equals("400 Bad Request")) {
                    Toast.makeText(activity, "Please enter the correct user name/password", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The context parameter is used for preferences and the DB, while toasts and the tracker use
     * the stored activity.
     */
    public Callback<User> userCallback(final Context context, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The tracker is stopped and re-initialised so that the identity event that
                // follows is sent for the new user.
                TrackManager.stopTracker();
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());
                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);
                // The check-in runs alongside the rest of this callback without being awaited; its
                // success only logs.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null) {
                    @Override
                    public void success(Response data) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    @Override
                    public void failure(LanravoError error) {
                        // A check-in failure dismisses the progress and runs onFailed on its own,
                        // apart from the settings result.
                        progress.dismiss();
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });

                // This runs whether or not the user changed, unlike the clear in login.
                if (checkDatabase(context)) {
                    LanravoDBHelper.getInstance(context).clearDB();
                }
                // Clears the preferences except the grant info
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfo();
                LanravoModule.resetTutorialsForLogin(activity);

                // The new user and the onboarding flags are written after the stores are cleared
                // above.
                mPrefs.updateUser(user);
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);
                lanravoApi.getSettings(new Callback<SettingCell[]>() {
                    @Override
                    public void success(SettingCell[] settingCells, Response response) {
                        // With mustLaunch false the settings are fetched but discarded; onFinish
                        // runs either way.
                        if (mustLaunch) {
                            prefGlobal.updateSettings(settingCells);
                        }
                        onFinish.run();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progress.dismiss();
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                progress.dismiss();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    /**
     * Checks whether a database already exists.
     * @return True if a database exists, false if it does not.
     */
    private boolean checkDatabase(final Context context) {
        // Looks for "lanravo.db" in this app's database directory.
        File dbFile = context.getDatabasePath("lanravo.db");
        // Nothing is created here; a missing file just returns false.
        return dbFile.exists();
    }

    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean shouldFinish, boolean shouldClearTop, boolean shouldWelcome) {
        // All three onboarding flags are set before HomeActivity is started.
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        Intent homeIntent = new Intent(activity, HomeActivity.class);
        // USER_DID_LOGIN is always set; LAUNCH_SSO only when shouldWelcome is true.
        homeIntent.putExtra("USER_DID_LOGIN", true);

        if (shouldWelcome) {
            homeIntent.putExtra("LAUNCH_SSO", true);
        }

        // Only a WelcomeActivity or HomeActivity is finished, and only when shouldFinish is true;
        // finishing before startActivity still lets the intent start.
        if (activity instanceof WelcomeActivity || activity instanceof HomeActivity) {
            if (shouldFinish) {
                activity.finish();
            }
        }

        if (shouldClearTop) {
            // If a HomeActivity is already in the task, CLEAR_TOP removes the activities above it.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(homeIntent);
    }
}

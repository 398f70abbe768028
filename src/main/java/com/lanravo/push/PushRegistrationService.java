/*
 * IntentService that uploads a push token for the stored user. register(Context) reads the current
 * Firebase token if the Firebase class can be loaded. register(Context, String) starts the service
 * with that token as an extra. onHandleIntent calls the user API only when both a user and a token
 * are present. Failures at each step are logged and not rethrown.
 */
package com.lanravo.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * This service registers the push token with Lanravo backend services
 */
public class PushRegistrationService extends IntentService {
    public static final String EXTRA_PUSH_TOKEN = "push_token";
    private LanravoUserPreferences prefs;
    private LanravoPreferences prefGlobal;
    private User user;


    public PushRegistrationService() {
        super("gcm");
    }

    /**
     * Class.forName checks at runtime that Firebase is on the classpath; the resulting
     * ClassNotFoundException is caught below, so apps without Firebase only get a log line.
     */
    public static void register(Context ctx) {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            register(ctx, FirebaseInstanceId.getInstance().getToken());
        }catch(Exception e){
            ContraUtils.log("PushRegistrationService", "d", "No Firebase integrated");
        }
    }

    public static void register(Context ctx, String aToken) {
        try {
            Intent intent = new Intent(ctx, PushRegistrationService.class);
            // With a null token the extra is left out, so onHandleIntent finds no token and sends
            // nothing.
            if (aToken != null) {
                intent.putExtra(EXTRA_PUSH_TOKEN, aToken);
            }
            ctx.startService(intent);
        } catch (Exception e) {
            // Happens in devices without GMS support. Amazon devices.
            ContraUtils.log("PushRegistrationService", "d", "Cannot register token (Amazon devices)");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefGlobal = LanravoPreferences.instance(this);
        prefs = LanravoUserPreferences.instance(this);
    }

    /**
     * Runs on the IntentService worker thread and handles one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The user is read again for every intent, so a login after the service was created is
        // picked up.
        user = prefs.getUser();
        String token = null;
        if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
            token = intent.getStringExtra(EXTRA_PUSH_TOKEN);
        }
        if (user != null && token != null) {
            try {
                ApiClient.getInstance(this).user().registerPushToken(user.getId(), new PushToken(token));
                ContraUtils.log(getClass().getSimpleName(), "d", "Push token registered");
            } catch (Exception e) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to register push token");
            }
        }
    }
}

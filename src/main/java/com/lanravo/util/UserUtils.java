/*
 * Starts an asynchronous user fetch through the API client, and the Retrofit callback stores the
 * result via LanravoUserPreferences, which also updates the current user id.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.api.ApiClient;
import com.lanravo.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserUtils {

    /**
     * Fetches the signed-in user from the server and stores it; on failure the stored user stays.
     */
    public static void updateUser(Context context) {
        // The application context is kept, since the callback can run after the passed activity is
        // gone.
        final Context appContext = context.getApplicationContext();
        ApiClient.getInstance(appContext).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // A null body would clear the stored user and current user id, because
                // updateUser(null) removes both.
                LanravoUserPreferences.instance(appContext).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log("UserUtils", "e", error, "Could not refresh the user");
            }
        });
    }
}

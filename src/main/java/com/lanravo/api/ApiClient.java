/*
 * Each of user(), api() and login first calls updateAdapters, so the proxies they return always
 * belong to the server URL stored at that moment. The bearer header is added by an interceptor
 * that reads the grant on every request. A grant saved by login therefore applies to later
 * requests without rebuilding anything.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.Lanravo;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The platform's REST services on the server {@link LanravoPreferences#getServerUrl()} names. Each
 * request carries the stored grant's access token. The services are rebuilt whenever that URL
 * changes.
 */
public class ApiClient {

    /**
     * It is built from the application context, so holding it for the whole process keeps no
     * activity alive.
     */
    private static ApiClient sInstance;

    private final LanravoPreferences mPrefs;
    /**
     * This is the URL the current proxies were built for. It is null until the first call, so the
     * first updateAdapters always builds them.
     */
    private String mServerUrl;
    private UserApi mUserApi;
    private LanravoApi mLanravoApi;
    private OAuthApi mOAuthApi;

    private ApiClient(Context context) {
        mPrefs = LanravoPreferences.instance(context);
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiClient(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized UserApi user() {
        updateAdapters();
        return mUserApi;
    }

    public synchronized LanravoApi api() {
        updateAdapters();
        return mLanravoApi;
    }

    /**
     * Asks for an OAuth password grant; a granted one is stored before the callback's success runs.
     */
    public void login(String username, String password, final LanravoCallback<OAuthApi.Grant> callback) {
        // The proxy is read under the lock, and the request itself is made after the lock is
        // released.
        OAuthApi oauth;
        synchronized (this) {
            updateAdapters();
            oauth = mOAuthApi;
        }
        oauth.getGrant("password", username, password, mPrefs.getGameId(), new Callback<OAuthApi.Grant>() {
            @Override
            public void success(OAuthApi.Grant grant, Response response) {
                // The grant is saved with the current time before the caller's success runs, so
                // any request the caller makes from there already carries the new token.
                mPrefs.updateGrant(grant, System.currentTimeMillis());
                callback.success(grant, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    private void updateAdapters() {
        String serverUrl = mPrefs.getServerUrl();
        // If the URL is unchanged, the existing proxies are kept. A URL changed in preferences
        // takes effect on the next user(), api() or login call.
        if (serverUrl.equals(mServerUrl)) {
            return;
        }
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The grant is read for each request, not when the adapter is built. With
                        // no grant or no token, the header is left off.
                        OAuthApi.Grant grant = mPrefs.getGrant();
                        if (grant != null && grant.accessToken != null) {
                            request.addHeader("Authorization", "Bearer " + grant.accessToken);
                        }
                    }
                })
                .build();
        mUserApi = adapter.create(UserApi.class);
        mLanravoApi = adapter.create(LanravoApi.class);
        mOAuthApi = adapter.create(OAuthApi.class);
        // The URL is recorded only after all three proxies are created.
        mServerUrl = serverUrl;
    }
}

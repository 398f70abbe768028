// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: gives the identity id of its
// identity provider and caches the last one per pool in SharedPreferences.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final SharedPreferences mPrefs;
    private final AWSAbstractCognitoDeveloperIdentityProvider mProvider;

    public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoDeveloperIdentityProvider provider, Regions region) {
        mPrefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        mProvider = provider;
    }

    public String getIdentityId() {
        String key = mProvider.getIdentityPoolId() + ".identityId";
        String id = mProvider.getIdentityId();
        if (id != null) {
            mPrefs.edit().putString(key, id).apply();
            return id;
        }
        return mPrefs.getString(key, null);
    }
}

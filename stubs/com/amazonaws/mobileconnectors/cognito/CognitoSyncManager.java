// Stand-in for the AWS SDK's CognitoSyncManager: opens the datasets of the provider's identity,
// kept locally (see Dataset).
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class CognitoSyncManager {
    private final Context mContext;
    private final CognitoCachingCredentialsProvider mProvider;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        mContext = context.getApplicationContext();
        mProvider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        String name = "com.amazonaws.cognito." + mProvider.getIdentityId() + "." + datasetName;
        return new Dataset(mContext.getSharedPreferences(name, Context.MODE_PRIVATE), mContext);
    }
}

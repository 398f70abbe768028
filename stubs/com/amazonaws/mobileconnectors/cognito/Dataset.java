// Stand-in for the AWS SDK's Cognito Dataset: keys and values kept locally in SharedPreferences
// (one file per identity and dataset); synchronize has no remote store, so it reports success
// with no remote change, or, as the SDK does on a device without a network, fails at once.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.Collections;
import java.util.List;

public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);
        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);
        boolean onDatasetDeleted(Dataset dataset, String datasetName);
        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);
        void onFailure(DataStorageException dse);
    }

    private final SharedPreferences mStore;
    private final Context mContext;

    Dataset(SharedPreferences store, Context context) {
        mStore = store;
        mContext = context;
    }

    public String get(String key) {
        return mStore.getString(key, null);
    }

    public void put(String key, String value) {
        mStore.edit().putString(key, value).apply();
    }

    public void synchronize(SyncCallback callback) {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onFailure(new DataStorageException());
            return;
        }
        callback.onSuccess(this, Collections.<Record>emptyList());
    }
}

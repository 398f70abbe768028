package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.util.LanravoPreferences;

/**
 * Developer-authenticated Cognito identity: the signed-in Lanravo user, or this device while no
 * user is signed in, so each user's synced datasets stay apart.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private final Context mContext;

    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
        mContext = context.getApplicationContext();
    }

    @Override
    public String refresh() {
        LanravoPreferences prefs = LanravoPreferences.instance(mContext);
        String userId = prefs.getCurrentUserId();
        String login = userId != null ? userId : prefs.getDeviceUUID();
        update(getIdentityPoolId() + ":" + login, login);
        return token;
    }
}

// Stand-in for the AWS SDK's base of a developer-authenticated Cognito identity provider: the
// subclass's refresh() settles the identity id and token through update().
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider {
    private final String mIdentityPoolId;
    protected String identityId;
    protected String token;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return mIdentityPoolId;
    }

    public String getIdentityId() {
        if (identityId == null) refresh();
        return identityId;
    }

    protected void update(String identityId, String token) {
        this.identityId = identityId;
        this.token = token;
    }

    public abstract String refresh();
}

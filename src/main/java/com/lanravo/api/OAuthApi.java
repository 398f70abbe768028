/*
 * This is the token request that ApiClient.login sends as a form, with grant type "password" and
 * the game id as client id.
 */
package com.lanravo.api;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface OAuthApi {

    @FormUrlEncoded
    @POST("/oauth/token")
    void getGrant(@Field("grant_type") String grantType, @Field("username") String username,
                  @Field("password") String password, @Field("client_id") String clientId,
                  Callback<Grant> callback);

    /**
     * This is the decoded token response; ApiClient stores it, and its interceptor sends
     * accessToken.
     */
    class Grant {
        public String accessToken;
        public String refreshToken;
        public long expiresIn;
    }
}

/*
 * Handles a refreshed Firebase instance ID token by reading the current token and passing it to
 * PushRegistrationService, which uploads it for the stored user.
 */
package com.lanravo.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanravo.util.ContraUtils;

/**
 * Handles push token renewal with manual registration
 */
public class PushIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        ContraUtils.log(getClass().getSimpleName(), "i", "Token refreshed...");

        // The token can be null here; register then starts the service without the token extra,
        // and nothing is uploaded.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PushRegistrationService.register(this, refreshedToken);
    }
}

/*
 * Gives React Native, under the module name SKZReactUserManager, the current user's id and stored
 * credential, plus a path for analytics events. The two getters reply through a callback with null
 * as the first argument and the value as the second, so JS reads the first argument as the error.
 * The tracking methods convert their arguments and hand them to the tracking managers, while the
 * two default-attribute updaters only write a debug log.
 */
package com.lanravo.react;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;

public class ReactUserManagerModule extends ReactContextBaseJavaModule {
    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override public String getName() {
        return "SKZReactUserManager";
    }

    @ReactMethod public void getUserId(final Callback callback) {
        String userId = LanravoPreferences.instance(getReactApplicationContext())
                .getCurrentUserId();
        callback.invoke(null, userId);
    }

    @ReactMethod public void getUserPass(final Callback callback) {
        // The username from the stored user profile is the lookup key for the credential that
        // AccountAuthController returns.
        String userName = LanravoUserPreferences.instance(getReactApplicationContext()).getUser().getUsername();
        String genPassword = AccountAuthController.getInstance(getReactApplicationContext()).getUserCredential(userName);

        callback.invoke(null, genPassword);
    }

    @ReactMethod public void trackEventForUser(String eventType, ReadableMap attributes, ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", eventType));

        // Null maps from JS become empty HashMaps; non-null ones are cast to ReadableNativeMap,
        // the bridge's concrete map class, to reach toHashMap.
        HashMap attributeMap = attributes == null ? new HashMap() : ((ReadableNativeMap) attributes).toHashMap();
        HashMap metricMap = metrics == null ? new HashMap() : ((ReadableNativeMap) metrics).toHashMap();
        CognitoTrackManager.instance(null).trackEvent(eventType, attributeMap, metricMap);
    }

    @ReactMethod public void updateDefaultAnalyticsAttributes(ReadableMap attributes) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsAttributes");
    }

    @ReactMethod public void updateDefaultAnalyticsMetrics(ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsMetrics");
    }

    @ReactMethod public static void sendIdentityLinkEvent(String identifier) {
        TrackManager.sendIdentityLinkEvent(identifier);
    }

    /**
     * The price arrives from JS as a string and is passed on unchanged.
     */
    @ReactMethod public void sendDepositAmountEvent(String price) {
        TrackManager.sendDepositAmountEvent(price);
    }
}

/*
 * Exposes native settings to React Native under the module name SKZAPIManager. getConstants
 * publishes two integer enums, error actions and environments, together with the device API level
 * and the current environment. fetchAuthCredential hands the stored OAuth access token to a JS
 * callback. The current environment name is read from LanravoPreferences each time the constants
 * are built and translated into one of the integer codes declared at the bottom, so JS compares
 * CurrentEnvironment against the values under Environment.
 */
package com.lanravo.react;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.api.OAuthApi;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

public class LanravoAPIManagerModule extends ReactContextBaseJavaModule {
    public LanravoAPIManagerModule(ReactApplicationContext context) {
        super(context);
    }

    @Override public String getName() {
        return "SKZAPIManager";
    }

    /**
     * Nested maps reach JS as nested objects, e.g. OnError.promptRetry is 1 and Environment.Prod
     * is 2, taken from the static fields below.
     */
    @Override public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();

        // Fill the error enum
        Map<String, Object> onError = new HashMap<>();
        onError.put("failSilently",               kSKZFailSilentlyAction);
        onError.put("promptRetry",                kSKZRetryPromptAction);
        onError.put("majorError",                 kSKZMajorErrorAction);
        onError.put("simpleError",                kSKZErrorDialogueAction);
        onError.put("promptRetryWithoutCancel",   kSKZRetryNoCancelAction);
        constants.put("OnError", onError);

        // Fill the environment enum
        Map<String, Object> environs = new HashMap<>();
        // Only five environment codes get a JS key; SKZDevelopmentSDK and SKZLocal are not
        // published.
        environs.put("Prod",    SKZProduction);
        environs.put("QA",      SKZDevelopmentQA);
        environs.put("Sandbox", SKZSandbox);
        environs.put("Staging", SKZStaging);
        environs.put("Custom",  SKZCustom);
        constants.put("Environment", environs);

        // Fill the android version of the device
        constants.put("OSVersion", Build.VERSION.SDK_INT);

        // Fill the current Environment
        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        String environmentName = prefs.getEnvironmentName();
        // A stored name that matches none of the five cases below keeps this default, so it
        // reports the QA code 0.
        int currentEnv = SKZDevelopmentQA;

        switch (environmentName) {
            // The stored names differ from the JS keys: "Development" maps to the QA code and
            // "Production" maps to the Prod code.
            case "Development":
                currentEnv = SKZDevelopmentQA;
                break;
            case "Sandbox":
                currentEnv = SKZSandbox;
                break;
            case "Staging":
                currentEnv = SKZStaging;
                break;
            case "Custom":
                currentEnv = SKZCustom;
                break;
            case "Production":
                currentEnv = SKZProduction;
                break;
        }

        constants.put("CurrentEnvironment", currentEnv);

        return constants;
    }

    @ReactMethod public void recordClickWithType(final String controlType) {}

    /**
     * Replies with a single argument, the stored grant's access token, or an empty string when no
     * grant is stored.
     */
    @ReactMethod public void fetchAuthCredential(final Callback callback) {
        OAuthApi.Grant oauth = LanravoPreferences.instance(getReactApplicationContext()).getGrant();

        if (oauth != null) {
            callback.invoke(oauth.accessToken);
        } else {
            callback.invoke("");
        }
    }

    // Error Enum
    public static final int kSKZFailSilentlyAction  = 0;
    public static final int kSKZRetryPromptAction   = 1;
    public static final int kSKZMajorErrorAction    = 2;
    public static final int kSKZErrorDialogueAction = 3;
    public static final int kSKZRetryNoCancelAction = 4;

    // Environment Enum
    public static final int SKZDevelopmentQA = 0;
    public static final int SKZDevelopmentSDK = 1;
    public static final int SKZProduction = 2;
    public static final int SKZStaging = 3;
    public static final int SKZSandbox = 4;
    public static final int SKZLocal = 5;
    public static final int SKZCustom = 6;
    public static final int SKZNone = 6;
}

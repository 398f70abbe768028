// Stand-in for the React Native in-app billing package: there is no Play billing here, so nothing
// is bought and every purchase result answers unpaid.
package com.idehub.Billing;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class InAppBillingBridgePackage implements ReactPackage {
    /** Returns whether a purchase was handled: never, as no purchase is made. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("InAppBillingBridge", "No purchase made (request " + requestCode + ", result " + resultCode + ")");
        return false;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

/*
 * React Native calls the two methods of a ReactPackage to collect native modules and view
 * managers. This one returns five modules, all built with the same React context, and a single
 * SpotlightMaskedViewManager.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's own React modules and the spotlight view manager.
 */
public class LanravoReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a new module has to be added to these
        // arguments.
        return Arrays.<NativeModule>asList(
                new LanravoModule(reactContext),
                new LanravoAPIManagerModule(reactContext),
                new ReactStyleManagerModule(reactContext),
                new ReactUserManagerModule(reactContext),
                new ReactVersusManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new SpotlightMaskedViewManager());
    }
}

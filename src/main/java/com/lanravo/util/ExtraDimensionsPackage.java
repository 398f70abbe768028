/*
 * Lets React build ExtraDimensionsModule with the activity given here. Each createNativeModules
 * call makes a new module around the same activity, and the package offers no view managers.
 */
package com.lanravo.util;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Gives React the screen's extra dimensions through ExtraDimensionsModule.
 */
public class ExtraDimensionsPackage implements ReactPackage {
    private final Activity mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes the list a List<NativeModule> rather than a list of the
        // subclass.
        return Collections.<NativeModule>singletonList(new ExtraDimensionsModule(reactContext, mActivity));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

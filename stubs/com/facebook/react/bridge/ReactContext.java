// Stand-in for React Native's ReactContext: the Android context that holds a React instance's
// native modules and JS event emitter (no JavaScript runs here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    /** The context whose instance this one shares (itself, or the application context). */
    private final ReactContext mInstance;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private boolean mActive;
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
        mInstance = this;
    }

    protected ReactContext(Context base, ReactContext instance) {
        super(base);
        mInstance = instance;
    }

    /** Makes the instance live with these modules, as React Native does once its bridge is up. */
    public void initializeWithModules(List<NativeModule> modules) {
        mInstance.mNativeModules.addAll(modules);
        mInstance.mActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mInstance.mActive;
    }

    /** The registered module of that class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mInstance.mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** Only the device event emitter exists: it keeps what is emitted (see DeviceEventManagerModule). */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(DeviceEventManagerModule.EMITTER);
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> activity = mInstance.mCurrentActivity;
        return activity == null ? null : activity.get();
    }

    public void onHostResume(Activity activity) {
        mInstance.mCurrentActivity = new WeakReference<>(activity);
    }

    public void destroy() {
        mInstance.mActive = false;
        for (NativeModule module : mInstance.mNativeModules) {
            module.onCatalystInstanceDestroy();
        }
        mInstance.mNativeModules.clear();
        mInstance.mCurrentActivity = null;
    }
}

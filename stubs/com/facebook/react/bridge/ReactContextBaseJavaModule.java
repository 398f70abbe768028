// Stand-in for React Native's ReactContextBaseJavaModule: base of native modules bound to a context.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /** Constants handed to JS; none unless a module overrides it (as in React Native). */
    public Map<String, Object> getConstants() {
        return null;
    }

    /** Hook for modules that release resources when their context is destroyed. */
    @Override
    public void onCatalystInstanceDestroy() {
    }
}

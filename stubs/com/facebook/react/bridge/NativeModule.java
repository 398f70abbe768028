// Stand-in for React Native's NativeModule: a Java module registered with a React context.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called when the React context that holds the module is destroyed. */
    void onCatalystInstanceDestroy();
}

// Stand-in for React Native's LifecycleState: where the host activity is in its lifecycle.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_RESUME,
    RESUMED,
}

// Stand-in for React Native's Callback: a reply to a JS call.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}

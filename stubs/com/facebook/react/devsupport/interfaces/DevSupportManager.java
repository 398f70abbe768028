// Stand-in for React Native's DevSupportManager: says whether developer support is on.
package com.facebook.react.devsupport.interfaces;

public class DevSupportManager {
    private final boolean mEnabled;

    public DevSupportManager(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getDevSupportEnabled() {
        return mEnabled;
    }
}

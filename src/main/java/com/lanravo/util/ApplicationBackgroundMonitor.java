package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities. When the count climbs from zero after the app went to the
 * background, the app has come back to the foreground.
 */
public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks {
    private int mStartedActivities;
    private boolean mWentToBackground;
    private boolean mReturnedToForeground;

    /**
     * True once after each return to the foreground.
     */
    public boolean didApplicationReturnToForeground() {
        boolean returned = mReturnedToForeground;
        mReturnedToForeground = false;
        return returned;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0 && mWentToBackground) {
            mWentToBackground = false;
            mReturnedToForeground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stops of activities started before this monitor was registered are not counted.
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            mWentToBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * A Unity player activity whose view calls go through a GameActivityDelegate. The findViewById and
 * setContentView overrides hand off to the delegate, and the *Internal methods give it back the
 * UnityPlayerActivity versions. Lifecycle callbacks reach the delegate after super, and the
 * delegate is dropped in onDestroy.
 */
package com.lanravo.activity;

import android.os.Bundle;
import android.view.View;

import com.lanravo.LanravoActivityInterface;
import com.lanravo.util.GameActivityDelegate;
import com.unity3d.player.UnityPlayerActivity;

public class UnityGameActivity extends UnityPlayerActivity implements LanravoActivityInterface {
    GameActivityDelegate mGameActivityDelegate;
    /**
     * Once set this stays true, so every later focus change, gain or loss, stops here.
     */
    boolean mSetHasFocus;

    @Override
    protected void onCreate(Bundle savedInstance) {
        // Created before super.onCreate so that any findViewById or setContentView reached from
        // super.onCreate finds a delegate rather than a null field.
        mGameActivityDelegate = GameActivityDelegate.getInstance(this);
        mGameActivityDelegate.onCreate();
        super.onCreate(savedInstance);
    }

    @Override
    public View findViewById(int viewId) {
        return mGameActivityDelegate.findViewById(viewId);
    }

    @Override
    public void setContentView(View view) {
        mGameActivityDelegate.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        mGameActivityDelegate.setContentView(layoutResID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameActivityDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGameActivityDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGameActivityDelegate.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mGameActivityDelegate.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGameActivityDelegate.onDestroy();
        // After this, the view overrides above would throw NullPointerException.
        mGameActivityDelegate = null;
    }

    @Override
    public void setContentViewInternal(int layoutResID) {
        // Calls super directly; calling this class's setContentView would route back into the
        // delegate.
        super.setContentView(layoutResID);
    }

    @Override
    public View findViewByIdInternal(int viewId) {
        return super.findViewById(viewId);
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only the first gain of focus is passed on to the Unity activity.
        if (hasFocus && !mSetHasFocus) {
            mSetHasFocus = true;
            super.onWindowFocusChanged(hasFocus);
        }
    }
}

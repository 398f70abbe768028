/*
 * Base activity for a host game screen that routes content-view setup, view lookup and lifecycle
 * events through a shared GameActivityDelegate. The public setContentView and findViewById
 * overloads go to the delegate, while the Internal variants reach the plain Activity versions,
 * giving the delegate a way to apply its own layout handling. The delegate is created before
 * super.onCreate and is told of pause, stop and restart after the framework; onDestroy sets it to
 * null, so view calls after destruction throw.
 */
package com.lanravo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanravo.util.GameActivityDelegate;

public class LanravoActivity extends Activity implements LanravoActivityInterface {
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    GameActivityDelegate mGameActivityDelegate;

    @Override
    protected void onCreate(Bundle savedInstance) {
        this.mGameActivityDelegate = GameActivityDelegate.getInstance(this);
        this.mGameActivityDelegate.onCreate();
        super.onCreate(savedInstance);
    }

    @Override
    public View findViewById(int id) {
        return this.mGameActivityDelegate.findViewById(id);
    }

    @Override
    public void setContentView(View view) {
        this.mGameActivityDelegate.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.mGameActivityDelegate.setContentView(layoutResID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mGameActivityDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.mGameActivityDelegate.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.mGameActivityDelegate.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mGameActivityDelegate.onDestroy();
        this.mGameActivityDelegate = null;
    }

    @Override
    public void setContentViewInternal(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }
}

/*
 * Robolectric tests of NoNetworkActivity without the TestHost rule, using only the shadow
 * ConnectivityManager and connectivity broadcasts. The screen's intent carries a
 * NetworkStateRunnable as a binder, and each run of it increments the test's relaunches counter.
 * The first test shows the dialog while offline and ignores a broadcast that still reports
 * offline. It then finishes and relaunches exactly once when the network returns and ignores later
 * broadcasts. The second test shows that a screen destroyed before the network returns relaunches
 * nothing.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanravo.TestHost;
import com.lanravo.util.NetworkStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkActivityTest {

    /**
     * JUnit creates a new test instance for each method, so every test starts counting from zero.
     */
    private int relaunches;

    @Test
    public void finishesAndRelaunchesOnceWhenTheConnectionReturns() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TestHost.setConnected(cm, false);

        ActivityController<NoNetworkActivity> controller = Robolectric.buildActivity(NoNetworkActivity.class, relaunchIntent(app)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());

        // A broadcast while still offline must neither finish the screen nor run the relaunch.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        assertEquals(0, relaunches);

        TestHost.setConnected(cm, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, relaunches);

        // A further broadcast while online leaves the count at one, so the relaunch runs only on
        // the first online change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, relaunches);
        // Stopping the screen also dismisses its dialog.
        controller.pause().stop();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aScreenLeftBeforeTheConnectionReturnsRelaunchesNothing() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TestHost.setConnected(cm, false);
        // The screen goes through its whole lifecycle, down to destroy, while still offline,
        // before the network comes back.
        Robolectric.buildActivity(NoNetworkActivity.class, relaunchIntent(app)).setup().pause().stop().destroy();

        TestHost.setConnected(cm, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, relaunches);
    }

    /** The screen's intent, with a relaunch that counts its runs. */
    private Intent relaunchIntent(Context app) {
        Bundle bundle = new Bundle();
        // The runnable goes into the Bundle as a binder, so within the same process the screen
        // gets this object back and its run() updates this test's counter directly.
        bundle.putBinder(NoNetworkActivity.RELAUNCH_LANRAVO, new NetworkStateListener.NetworkStateRunnable() {
            @Override
            public void run() {
                relaunches++;
            }
        });
        return new Intent(app, NoNetworkActivity.class).putExtra(NoNetworkActivity.RELAUNCH_LANRAVO, bundle);
    }
}

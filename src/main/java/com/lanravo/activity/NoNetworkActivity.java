/*
 * Shows a "No Internet Connection" dialog that cannot be cancelled and waits for connectivity
 * broadcasts. A NetworkStateListener is registered on the application context for
 * CONNECTIVITY_ACTION and given a has-connection runnable. That runnable unregisters the listener,
 * clears the field, finishes this screen and then runs the runnable carried in the launching
 * intent. onDestroy unregisters the listener only if that callback never ran.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.util.NetworkStateListener;

public class NoNetworkActivity extends Activity {
    public static final String RELAUNCH_LANRAVO = "RelaunchLanravo";
    AlertDialog alertDialog;
    NetworkStateListener networkStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        // The launching intent must carry a bundle under RELAUNCH_LANRAVO whose binder under the
        // same key is a NetworkStateRunnable. Without it, onCreate throws.
        final NetworkStateListener.NetworkStateRunnable runnable = (NetworkStateListener.NetworkStateRunnable)getIntent().getBundleExtra(RELAUNCH_LANRAVO).getBinder(RELAUNCH_LANRAVO);

        networkStateListener = new NetworkStateListener();
        // Order matters: nulling the field lets onDestroy, which follows finish(), skip a second
        // unregister of the same receiver, which would throw IllegalArgumentException; the
        // caller's runnable runs last.
        networkStateListener.setHasConnectionRunnable(new NetworkStateListener.NetworkStateRunnable() {
            @Override
            public void run() {
                NoNetworkActivity.this.getApplicationContext().unregisterReceiver(networkStateListener);
                networkStateListener = null;
                NoNetworkActivity.this.finish();
                runnable.run();
            }
        });
        // Registered on the application context, so every unregister must also go through
        // getApplicationContext(), as both paths here do.
        this.getApplicationContext().registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        alertDialog = new AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Your device is not connected to the Internet")
                .create();

        // Neither back nor an outside touch closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // show() is called only in onCreate, so after a stop and restart the dialog is not shown
        // again.
        alertDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Left before the connection returned: the receiver goes with the screen.
        if (networkStateListener != null) {
            getApplicationContext().unregisterReceiver(networkStateListener);
        }
    }
}

/*
 * Broadcast receiver that, on each broadcast it gets, checks whether an active network is
 * connected or connecting and runs one of two optional callbacks to match. The callbacks are set
 * beforehand through the two setters, and the static check can also be called on its own.
 */
package com.lanravo.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;

/**
 * Monitors the state of Network connectivity
 * <p>
 * appropriate Runnables are run for each state change
 * (for now, the runnable are void of arguments)
 */
public class NetworkStateListener extends BroadcastReceiver {

    /**
     * Run by onReceive when the check finds no connection; a null value means nothing is run.
     */
    private NetworkStateRunnable mNoConnectionRunnable;

    private NetworkStateRunnable mHasConnectionRunnable;

    private static AlertDialog alertDialog;

    public NetworkStateListener() {
    }

    public void setNoConnectionRunnable(NetworkStateRunnable runnable) {
        mNoConnectionRunnable = runnable;
    }

    public void setHasConnectionRunnable(NetworkStateRunnable runnable) {
        mHasConnectionRunnable = runnable;
    }

    /**
     * Speed is NOT considered in this test, only the ability to connect
     */
    public static boolean isNetworkConnected(Context context) {
        // Stays false for a null context, so callers get "not connected" rather than an exception.
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A network that is still connecting already counts as connected; no active network
            // gives false.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; every broadcast triggers a fresh check of the
        // current state.
        if (!isNetworkConnected(context)) {

            ContraUtils.log(this.getClass().getSimpleName(), "d", "NO Network Connection");

            if (mNoConnectionRunnable != null) {
                mNoConnectionRunnable.run();
            }
        } else {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "HAS Network Connection");

            if (mHasConnectionRunnable != null) {
                mHasConnectionRunnable.run();
            }
        }
    }

    /**
     * Runnable invoked on network state changes
     */
    public static class NetworkStateRunnable extends Binder implements Runnable {

        /**
         * Does nothing by default; callers override run with the action to take.
         */
        @Override
        public void run() {
        }
    }
}

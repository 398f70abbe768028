/*
 * Holds one process-wide tracker in static fields under the class lock. initTracker binds the
 * application context, loads or creates the install's tracker id, and zeroes the attempt count and
 * the link flag. stopTracker unbinds the context. Each send method goes through send, which counts
 * the attempt and records the event only while a context is bound and a value is given.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Install-attribution tracker: one per launch or sign-in (initTracker after stopTracker). It has a
 * tracker id kept for the install, counts the events attempted and sends them while it runs.
 */
public class TrackManager {
    private static final String TAG = "TrackManager";
    private static final String PREFS = "lanravo_tracker";
    private static final String TRACKER_ID = "tracker_id";

    static final String IDENTITY_LINK = "identity_link";
    static final String DEPOSIT_AMOUNT = "deposit_amount";
    static final String VIRTUAL_PURCHASE = "virtual_purchase";

    /** Events sent by the running tracker, as "type:value". */
    static final List<String> sSentEvents = new ArrayList<>();

    /**
     * Null before initTracker and after stopTracker; while it is null, send refuses events and
     * getAttributionData returns null.
     */
    private static Context sContext;
    private static String sTrackerId;
    private static int sEventsAttempted;
    private static boolean sIdentityLinked;

    public static synchronized void initTracker(Context context) {
        sContext = context.getApplicationContext();
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sTrackerId = prefs.getString(TRACKER_ID, null);
        // The stored id is reused, so it survives restarts and repeated initTracker calls; only a
        // first run creates a random UUID, which apply() writes asynchronously.
        if (sTrackerId == null) {
            sTrackerId = UUID.randomUUID().toString();
            prefs.edit().putString(TRACKER_ID, sTrackerId).apply();
        }
        sEventsAttempted = 0;
        sIdentityLinked = false;
    }

    public static synchronized void stopTracker() {
        // The tracker id and the attempt count stay, so their getters still answer after a stop.
        sContext = null;
        sIdentityLinked = false;
    }

    public static void sendIdentityLinkEvent(String userId) {
        // Raised only when send recorded the event; a null user id or a stopped tracker leaves it
        // false.
        if (send(IDENTITY_LINK, userId)) {
            synchronized (TrackManager.class) {
                sIdentityLinked = true;
            }
        }
    }

    public static void sendDepositAmountEvent(String amount) {
        send(DEPOSIT_AMOUNT, amount);
    }

    public static void sendVirtualPurchaseEvent(String amount) {
        send(VIRTUAL_PURCHASE, amount);
    }

    public static synchronized String getKochavaID() {
        return sTrackerId;
    }

    public static synchronized int getEventsAttempted() {
        return sEventsAttempted;
    }

    public static synchronized boolean isIdentityLinked() {
        return sIdentityLinked;
    }

    /** Where the install came from: the installing store's package, or null when side-loaded. */
    public static synchronized String getAttributionData() {
        if (sContext == null) return null;
        return sContext.getPackageManager().getInstallerPackageName(sContext.getPackageName());
    }

    private static synchronized boolean send(String type, String value) {
        // Counted before the checks, so failed sends count too: init, deposit "5", stop, purchase
        // "3" gives 2 attempts but only one new entry, "deposit_amount:5".
        sEventsAttempted++;
        if (sContext == null || value == null) {
            ContraUtils.log(TAG, "w", String.format("%s not sent: tracker stopped or no value", type));
            return false;
        }
        sSentEvents.add(type + ":" + value);
        ContraUtils.log(TAG, "d", String.format("%s sent: %s", type, value));
        return true;
    }
}

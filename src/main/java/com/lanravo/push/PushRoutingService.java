/*
 * Delivers a parsed Lanravo push according to which app activities are resumed. A static Monitor,
 * registered with the Application by registerLifeCycleMonitor, counts resumed activities and
 * records whether the last one resumed was HomeActivity. With nothing resumed, the push updates
 * the launcher badge and becomes a tray notification that opens HomeActivity. With HomeActivity in
 * front, it is posted to the Otto bus on the main thread; with any other activity in front, it is
 * saved in preferences for later. registerLifeCycleMonitor must run before pushes arrive, or the
 * count stays at zero and every push becomes a notification.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This service is started when a valid Lanravo push is received by {@link PushListenerService}. It can
 * route the push to the BUS if Lanravo activity is active, display a notification at system tray or store the
 * push for later usage after the app has been launched again.
 */
public class PushRoutingService extends IntentService {
    public static final String EXTRA_PUSH_MSG = "pushMessage";
    /**
     * Subscribers receive PushMessage objects; posts are made on the main thread.
     */
    public static final Bus PUSH_MESSAGE_BUS = new Bus();
    public static final Monitor LIFECYCLE_MONITOR = new Monitor();

    /**
     * Incremented for each notification so each PendingIntent gets its own request code. With
     * FLAG_UPDATE_CURRENT, reusing a code for the same HomeActivity intent would overwrite the
     * push extra of earlier notifications.
     */
    public static int UNIQUE_REQUEST_CODE = 0;
    /**
     * Gives each notification its own ID, so a new push adds a tray entry instead of replacing the
     * last one.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);
    private LanravoPreferences mPrefs;

    public PushRoutingService() {
        super(PushRoutingService.class.getSimpleName());
    }

    /**
     * Unregisters first so repeated calls do not add the monitor twice, which would count each
     * resume twice.
     */
    public static void registerLifeCycleMonitor(Context aContext) {
        try {
            ((Application) aContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        }catch (Exception e){
            ContraUtils.log("PushRoutingService", "e", e, "Failed to unregister lifecycle callbacks!");
        }
        try {
            ((Application) aContext.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        }catch (Exception e){
            ContraUtils.log("PushRoutingService", "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = LanravoPreferences.instance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final PushMessage msg = intent.getParcelableExtra(EXTRA_PUSH_MSG);
        if (msg == null) return;

        // A count of zero means no app activity is resumed: the app is in the background or not
        // running.
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
            updateHomeScreenBadge(msg);
            systemNotification(msg);
        } else if (LIFECYCLE_MONITOR.isHomeActive()) {
            // onHandleIntent runs on a worker thread, and an Otto Bus built with the default
            // constructor only accepts posts from the main thread, so the post goes through the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PUSH_MESSAGE_BUS.post(msg);
                }
            });
        } else {
            // Another app activity is in front, so the push is kept in preferences instead of
            // being shown.
            mPrefs.savePushMessage(msg);
        }
    }

    private void updateHomeScreenBadge(final PushMessage msg) {
        // Skips the badge when the push had no badge key (badgeCount is -1).
        if(msg.badgeCount >= 0) {
            ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), msg.badgeCount);
        }
    }

    private void systemNotification(PushMessage push) {
        // Handle notification flow
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(push.title)
                .setContentText(push.message)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), push.icon))
                .setSmallIcon(push.smallIcon)
                .setAutoCancel(true);

        // Use the expanded text style for long messages
        if(push.message != null && push.message.length() >= 45) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(push.message));
        }

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s", push.icon));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Small Icon: %s", push.smallIcon));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", push.title));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Text: %s", push.message));

        Intent home = new Intent(PushRoutingService.this, HomeActivity.class);
        home.putExtra(EXTRA_PUSH_MSG, push);
        // SINGLE_TOP delivers the intent to an existing HomeActivity at the top through
        // onNewIntent instead of stacking a new one. NEW_TASK is needed when starting from a
        // service context.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingHome = PendingIntent.getActivity(PushRoutingService.this, UNIQUE_REQUEST_CODE, home, PendingIntent.FLAG_UPDATE_CURRENT);
        UNIQUE_REQUEST_CODE++;

        builder.setContentIntent(pendingHome);

        // Show notification at system tray
        NotificationManagerCompat.from(this).notify(IDS.getAndIncrement(), builder.build());
    }

    /**
     * Counters are static and guarded by LOCK, because lifecycle callbacks run on the main thread
     * while onHandleIntent reads them on a worker thread.
     */
    private static class Monitor implements Application.ActivityLifecycleCallbacks {
        private static final Object LOCK = new Object();
        private static int sActiveCount = 0;
        private static boolean sActiveHome;

        int getActiveActivityCount() {
            synchronized (LOCK) {
                return sActiveCount;

            }
        }

        boolean isHomeActive() {
            // Read under the lock, which also guards the count it was written with.
            synchronized (LOCK) {
                return sActiveHome;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Resumed: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                sActiveCount++;
                // Records whether the most recently resumed activity is HomeActivity. It is not
                // cleared on pause, so it only means something while the count is above zero,
                // which onHandleIntent checks first.
                sActiveHome = activity instanceof HomeActivity;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Paused: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                sActiveCount--;
                // Clamped at zero because an activity resumed before registration still reports
                // its pause. Without the clamp, the count could go to -1 and a later resume would
                // bring it only to 0, so the app would look like it was in the background.
                if (sActiveCount < 0) sActiveCount = 0;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // do nothing
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // do nothing
        }
    }
}

/*
 * Runs when the alarm fires and builds the reminder. On Android O and later it registers the
 * notification channel first. It then builds an auto-cancelling notification with the app's icon
 * and, if the package has a launch intent, adds a PendingIntent that starts it. The PendingIntent
 * request code and the notification id both reuse
 * LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, so a newer reminder replaces an older one
 * in the tray.
 */
package com.lanravo.push.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;

/**
 * Receives the unfinished-game alarm and posts the reminder to the tray; tapping it opens the game.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * The builder and the channel creation both use this id; changing it makes Android O+ see a
     * different channel.
     */
    static final String CHANNEL_ID = "lanravo_unfinished_game";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = context.getString(R.string.skz_unfinished_game_notification_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every broadcast is fine; the title is also the channel name shown in system
            // settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.skz_unfinished_game_notification_text))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
                .setAutoCancel(true);

        Intent game = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (game != null) {
            // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass
            // FLAG_UPDATE_CURRENT alone.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, game, flags));
        }

        NotificationManagerCompat.from(context).notify(LocalNotificationService.UNFINISHED_GAME_REQUEST_CODE, builder.build());
        ContraUtils.log(getClass().getSimpleName(), "d", "Unfinished game notification posted");
    }
}

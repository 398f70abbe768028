package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanravo.util.ContraUtils;

/**
 * Schedules the local notification that reminds the player of an unfinished game. Scheduling again
 * replaces the earlier alarm; Lanravo.launch cancels it with the same request code and intent.
 */
public class LocalNotificationService {
    public static final int UNFINISHED_GAME_REQUEST_CODE = 7;

    private final Context mContext;

    public LocalNotificationService(Context context) {
        mContext = context.getApplicationContext();
    }

    public void scheduleUnfinishedGameNotification(int seconds) {
        Intent intent = new Intent(mContext, LocalNotificationReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, UNFINISHED_GAME_REQUEST_CODE, intent, flags);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pendingIntent);
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Unfinished game notification in %d s", seconds));
    }
}

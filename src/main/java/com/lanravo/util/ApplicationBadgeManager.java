package com.lanravo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher icon's badge. Android has no badge API for launcher icons; launchers that show
 * counts listen for the BADGE_COUNT_UPDATE broadcast.
 */
public class ApplicationBadgeManager {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setAppBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            ContraUtils.log("ApplicationBadgeManager", "w", "No launcher activity to badge");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}

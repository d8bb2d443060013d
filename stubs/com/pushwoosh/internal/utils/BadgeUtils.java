// Stand-in for the push SDK's badge helper: tells launchers that read the common badge broadcast how
// many of the app's notifications are showing.
package com.pushwoosh.internal.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pushwoosh.environment.Environment;

public final class BadgeUtils {
    private BadgeUtils() {}

    public static void refreshBadge() {
        Context context = Environment.getContext();
        NotificationManager manager = Environment.getSystemServices().getNotificationManager();
        if (context == null || manager == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", manager.getActiveNotifications().length);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }
}

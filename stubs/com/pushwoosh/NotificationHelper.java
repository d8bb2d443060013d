// Stand-in for the push SDK's notification helper (only constructed, in Environment.setup): it makes
// the channel that DefaultNotificationFactory posts on, which Android 8+ needs.
package com.pushwoosh;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {
    public static final String CHANNEL_ID = "push";

    public NotificationHelper(Context context, NotificationManager manager) {
        if (manager != null && Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}

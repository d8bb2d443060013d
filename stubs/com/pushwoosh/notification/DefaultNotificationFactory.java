// Stand-in for the push SDK's default notification factory: the message's title and text on the
// push channel; tapping sends the message's data to NotificationOpenReceiver.
package com.pushwoosh.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pushwoosh.NotificationHelper;
import com.pushwoosh.NotificationOpenReceiver;
import com.pushwoosh.environment.Environment;

public class DefaultNotificationFactory implements NotificationFactory {
    @Override
    public Notification createNotification(NotificationMessage message) {
        return new NotificationCompat.Builder(Environment.getContext(), NotificationHelper.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getText())
                .setAutoCancel(true)
                .build();
    }

    @Override
    public Intent createIntent(NotificationMessage message) {
        Context context = Environment.getContext();
        return new Intent(context, NotificationOpenReceiver.class).putExtras(message.toBundle());
    }
}

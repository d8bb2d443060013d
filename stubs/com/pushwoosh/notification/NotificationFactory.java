// Stand-in for the push SDK's notification factory type: builds the notification for a message
// (null shows nothing) and the broadcast that tapping it sends.
package com.pushwoosh.notification;

import android.app.Notification;
import android.content.Intent;

public interface NotificationFactory {
    Notification createNotification(NotificationMessage message);

    Intent createIntent(NotificationMessage message);
}

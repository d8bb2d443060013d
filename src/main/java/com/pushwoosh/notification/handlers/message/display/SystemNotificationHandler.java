/*
 * Builds an Android notification through a configurable factory and posts it with the notification
 * manager, unless the message is silent or notifications are disabled. Posting picks an id and
 * attaches a broadcast PendingIntent. It then records the shown notification, refreshes the badge,
 * stores the message as the last one and posts a NotificationShownEvent.
 */
package com.pushwoosh.notification.handlers.message.display;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pushwoosh.environment.Environment;
import com.pushwoosh.core.event.EventBus;
import com.pushwoosh.internal.utils.BadgeUtils;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.notification.DefaultNotificationFactory;
import com.pushwoosh.notification.NotificationFactory;
import com.pushwoosh.notification.NotificationMessage;
import com.pushwoosh.repository.NotificationStorage;
import com.pushwoosh.repository.PushPreferences;
import com.pushwoosh.repository.Repositories;

class SystemNotificationHandler extends GatedDisplayHandler {
    /**
     * Static, so id allocation is serialized across every instance that shares the stored counter.
     */
    private static final Object lock = new Object();
    private final PushPreferences preferences = Repositories.preferences();
    /**
     * Declared after preferences because createNotifier reads them, and field initializers run in
     * declaration order.
     */
    private final NotificationFactory notifier = createNotifier();

    // Tagged notifications always use id 0; untagged ones use the stored id, advanced in multi-notification mode
    private int nextNotificationId(String tag) {
        // Example: a stored id of 5 with multi mode on returns 6 and stores 6. With multi mode
        // off, every untagged notification gets 5, so each new one replaces the one shown before.
        int id = 0;
        if (TextUtils.isEmpty(tag)) {
            synchronized (lock) {
                id = this.preferences.notificationId().get();
                if (this.preferences.multiMode().get()) {
                    id++;
                    this.preferences.notificationId().set(id);
                }
            }
        }
        return id;
    }

    private void refreshBadge() {
        if (Repositories.preferences().badgeEnabled().get()) {
            BadgeUtils.refreshBadge();
        }
    }

    private void postNotification(android.app.Notification androidNotification, Intent intent, NotificationMessage notification) {
        Context context = Environment.getContext();
        if (context == null) {
            PWLog.error("Incorrect state of app. Context is null");
            return;
        }
        String tag = notification.getTag();
        int id = nextNotificationId(tag);
        // The id doubles as the request code. FLAG_CANCEL_CURRENT cancels any earlier matching
        // PendingIntent, so the new one carries this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        androidNotification.contentIntent = pendingIntent;
        // Storage is written before the manager check, so a shown record exists even if notify is
        // skipped.
        storeLocalPush(intent, tag, id);
        NotificationManager manager = Environment.getSystemServices().getNotificationManager();
        if (manager == null) {
            return;
        }
        manager.notify(tag, id, androidNotification);
        refreshBadge();
        trackMessage(notification);
        EventBus.post(new NotificationShownEvent(id, tag, notification));
    }

    private void storeLocalPush(Intent intent, String tag, int id) {
        NotificationStorage storage = Repositories.notificationStorage();
        storage.saveShown(id, tag);
        if (intent.hasExtra("local_push_id")) {
            // Links the local push id to the notification id and tag it was shown under.
            storage.saveLocal(intent.getIntExtra("local_push_id", 0), id, tag);
        }
    }

    private void trackMessage(NotificationMessage notification) {
        this.preferences.lastMessage().set(notification.toJson().toString());
    }

    // Uses the configured factory class if it can be instantiated, otherwise the default one
    private NotificationFactory createNotifier() {
        try {
            Class<?> notifierClass = this.preferences.notificationFactory().get();
            if (notifierClass != null) {
                // Needs an accessible no-argument constructor. An instantiation failure, or a
                // class that is not a NotificationFactory, is logged, and the default factory
                // below is used instead.
                return (NotificationFactory) notifierClass.newInstance();
            }
        } catch (Exception e) {
            PWLog.exception(e);
        }
        return new DefaultNotificationFactory();
    }

    @Override
    protected void handleNotification(NotificationMessage notification) {
        if (notification.isSilent()) {
            return;
        }
        android.app.Notification androidNotification = this.notifier.createNotification(notification);
        // When the factory returns null, nothing is posted and no notification id is consumed.
        if (androidNotification == null) {
            return;
        }
        Intent intent = this.notifier.createIntent(notification);
        postNotification(androidNotification, intent, notification);
    }
}

/*
 * Marks non-local notifications as delivered, keyed by their hash. Unlike the gated handlers, it
 * runs whether or not notifications are enabled.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.PushComponents;
import com.pushwoosh.notification.NotificationMessage;
import com.pushwoosh.notification.handlers.MessageHandler;

class StatusTrackingHandler implements MessageHandler, DisplayHandler {
    @Override
    public void handle(NotificationMessage notification) {
        if (!notification.isLocal()) {
            PushComponents.getInstance().getMessageTracker().trackDelivered(notification.getHash());
        }
    }
}

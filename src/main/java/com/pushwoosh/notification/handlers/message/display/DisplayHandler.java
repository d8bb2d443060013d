/*
 * Single-method contract for handlers that process a received notification message.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.notification.NotificationMessage;

@FunctionalInterface
public interface DisplayHandler {
    void handle(NotificationMessage message);
}

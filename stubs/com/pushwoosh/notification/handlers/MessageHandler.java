// Stand-in for the push SDK's message handler type.
package com.pushwoosh.notification.handlers;

import com.pushwoosh.notification.NotificationMessage;

public interface MessageHandler {
    void handle(NotificationMessage message);
}

/*
 * Event posted on the event bus once a system notification has been shown. It is built from the
 * notification's id, tag and message.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.core.event.Event;
import com.pushwoosh.notification.NotificationMessage;

public class NotificationShownEvent implements Event {
    NotificationShownEvent(int notificationId, String tag, NotificationMessage notification) {
    }
}

/*
 * Base for display handlers that must do nothing while notifications are disabled. Subclasses put
 * their work in handleNotification and inherit the check in handle.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.notification.NotificationMessage;
import com.pushwoosh.repository.PushPreferences;
import com.pushwoosh.repository.Repositories;

public abstract class GatedDisplayHandler implements DisplayHandler {
    /**
     * Looked up once per instance, while the enabled flag is read anew for every message.
     */
    private final PushPreferences preferences = Repositories.preferences();

    @Override
    public void handle(NotificationMessage notification) {
        // Subclass handling only runs while notifications are enabled
        if (!this.preferences.notificationsEnabled().get()) {
            return;
        }
        handleNotification(notification);
    }

    protected abstract void handleNotification(NotificationMessage notification);
}

// Stand-in for the push SDK's repositories: the push preferences and the notification storage.
package com.pushwoosh.repository;

public final class Repositories {
    private static final PushPreferences PREFERENCES = new PushPreferences();
    private static final NotificationStorage NOTIFICATIONS = new NotificationStorage();

    private Repositories() {}

    public static PushPreferences preferences() {
        return PREFERENCES;
    }

    public static NotificationStorage notificationStorage() {
        return NOTIFICATIONS;
    }
}

// Stand-in for the push SDK's preferences: the settings the display and action chains read.
package com.pushwoosh.repository;

public class PushPreferences {
    public Preference<Boolean> notificationsEnabled() {
        return new Preference<>("notifications_enabled", true);
    }

    /** Multi mode: each untagged notification gets its own id instead of replacing the last one. */
    public Preference<Boolean> multiMode() {
        return new Preference<>("multi_mode", true);
    }

    public Preference<Integer> notificationId() {
        return new Preference<>("notification_id", 0);
    }

    public Preference<Boolean> badgeEnabled() {
        return new Preference<>("badge_enabled", false);
    }

    public Preference<String> lastMessage() {
        return new Preference<>("last_message", null);
    }

    public Preference<String> richMediaMode() {
        return new Preference<>("rich_media_mode", "default");
    }

    /** A NotificationFactory class; nothing sets one, so it stays null and the default factory is used. */
    public Preference<Class<?>> notificationFactory() {
        return new Preference<>("notification_factory", null);
    }
}

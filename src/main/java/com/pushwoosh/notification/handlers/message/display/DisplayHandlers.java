/*
 * Singleton holder of the display handler chain. getHandlers returns null until initialize has
 * run, and each initialize call builds new handler instances.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.core.chain.Chain;

public class DisplayHandlers {

    private static final DisplayHandlers instance = new DisplayHandlers();

    private Chain<DisplayHandler> handlers;

    private DisplayHandlers() {}

    private static Chain<DisplayHandler> buildHandlers() {
        // Chain order is rich media first, then the system notification, then delivery tracking.
        // Delivery tracking is not gated, so it runs even when notifications are disabled.
        HandlerList.Builder builder = new HandlerList.Builder();
        builder.add(new RichMediaDisplayHandler());
        builder.add(new SystemNotificationHandler());
        builder.add(new StatusTrackingHandler());
        return builder.build();
    }

    public static Chain<DisplayHandler> getHandlers() {
        return instance.handlers;
    }

    public static void initialize() {
        instance.handlers = buildHandlers();
    }
}

// Stand-in for the push SDK's event bus. Nothing in the app subscribes to any event, so a posted
// event is only logged.
package com.pushwoosh.core.event;

import com.pushwoosh.internal.utils.PWLog;

public final class EventBus {
    private EventBus() {}

    public static void post(Event event) {
        PWLog.debug("Event posted: " + event.getClass().getSimpleName());
    }
}

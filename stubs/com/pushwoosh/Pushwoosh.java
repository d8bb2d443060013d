// Stand-in for the push SDK's entry singleton (called as Pushwoosh.getInstance().registerForPushNotifications()
// from MainApplication.onCreate): it sets the project's Environment, preferences and both handler chains going.
package com.pushwoosh;

import android.content.Context;

import com.pushwoosh.environment.Environment;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.notification.handlers.action.ActionHandlers;
import com.pushwoosh.notification.handlers.message.display.DisplayHandlers;

public final class Pushwoosh {
    private static final Pushwoosh INSTANCE = new Pushwoosh();
    private boolean started;

    private Pushwoosh() {}

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    /**
     * Starts push handling with the running application's context. Where none can be had yet, the
     * service or receiver that first needs the chains starts them with its own context.
     */
    public void registerForPushNotifications() {
        // This only starts the local handler chains, whereas the SDK's call also registers the
        // device with the push service to receive pushes.
        start(runningApplication());
    }

    // Environment first: the handlers read preferences (and so the context) while they are built.
    synchronized void start(Context context) {
        if (started || context == null) {
            return;
        }
        Environment.init(context);
        DisplayHandlers.initialize();
        ActionHandlers.initialize();
        started = true;
    }

    // The process's application, as the platform's ActivityThread holds it from before Application.onCreate.
    private static Context runningApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            PWLog.exception(e);
            return null;
        }
    }
}

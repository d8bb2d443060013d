// Stand-in for the push SDK's FCM helper (called only as d_2.a / d_2.b from MyFirebaseMessagingService):
// tells a push of this app from another FCM message and hands it to the display chain.
package com.pushwoosh;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.notification.NotificationMessage;
import com.pushwoosh.notification.PushBundle;
import com.pushwoosh.notification.handlers.message.display.DisplayHandler;
import com.pushwoosh.notification.handlers.message.display.DisplayHandlers;

import java.util.Map;

public final class d_2 {
    private d_2() {}

    /** A push of this app carries the message hash that its statistics are keyed by. */
    public static boolean a(RemoteMessage message) {
        return PushBundle.getHash(toBundle(message)) != null;
    }

    /** Runs the message through the display chain, starting push handling first if the app has not. */
    public static void b(Context context, RemoteMessage message) {
        c_2.g().start(context);
        NotificationMessage notification = new NotificationMessage(toBundle(message));
        for (DisplayHandler handler : DisplayHandlers.getHandlers()) {
            handler.handle(notification);
        }
    }

    private static Bundle toBundle(RemoteMessage message) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}

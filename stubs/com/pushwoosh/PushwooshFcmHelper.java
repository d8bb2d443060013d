// Stand-in for the push SDK's FCM helper (called from MyFirebaseMessagingService):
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

public final class PushwooshFcmHelper {
    private PushwooshFcmHelper() {}

    /** A push of this app carries the message hash that its statistics are keyed by. */
    public static boolean isPushwooshMessage(RemoteMessage message) {
        return PushBundle.getHash(toBundle(message)) != null;
    }

    /** Runs the message through the display chain, starting push handling first if the app has not. */
    public static void onMessageReceived(Context context, RemoteMessage message) {
        Pushwoosh.getInstance().start(context);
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

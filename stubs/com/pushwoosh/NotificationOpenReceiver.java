// Stand-in for the push SDK's notification-tap receiver: the broadcast that a tapped notification's
// pending intent sends (see DefaultNotificationFactory.createIntent) is run through the action chain.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.notification.handlers.action.ActionHandler;
import com.pushwoosh.notification.handlers.action.ActionHandlers;

public class NotificationOpenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Pushwoosh.getInstance().start(context);
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        for (ActionHandler handler : ActionHandlers.getHandlers()) {
            handler.handle(extras);
        }
    }
}

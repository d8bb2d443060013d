/*
 * Handles rich media attached to a notification. Any rich media code is recorded with the in-app
 * manager and the message tracker, whether or not notifications are enabled. While notifications
 * are enabled, a lock-screen message is also shown as rich media through LockScreenService.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.PushComponents;
import com.pushwoosh.inapp.InAppManager;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.internal.utils.LockScreenService;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.notification.NotificationMessage;
import com.pushwoosh.notification.PushBundle;

class RichMediaDisplayHandler extends GatedDisplayHandler {
    /**
     * Hands the code to the in-app manager first and only then refreshes the message tracker.
     */
    private void recordDisplayed(String id) {
        InAppManager.getInstance().handleRichMedia(id);
        PushComponents.getInstance().getMessageTracker().update();
    }

    @Override
    public void handle(NotificationMessage notification) {
        // Runs before the enabled check in the base class
        String id = PushBundle.getRichMediaCode(notification.toBundle());
        if (id != null) {
            recordDisplayed(id);
        }
        super.handle(notification);
    }

    @Override
    protected void handleNotification(NotificationMessage notification) {
        // Messages not meant for the lock screen get no display from this handler.
        if (notification.isLockScreen()) {
            String id = PushBundle.getRichMediaCode(notification.toBundle());
            String html = notification.getContent();
            RichMedia.Builder builder = new RichMedia.Builder();
            builder.setCode(id);
            builder.setContent(html);
            builder.setLockScreen(true);
            RichMedia richMedia = builder.build();
            // A null build result ends handling without scheduling anything.
            if (richMedia == null) {
                return;
            }
            // Failures while scheduling the task are logged together with the code instead of
            // propagating out of handle.
            try {
                LockScreenService.execute(RichMediaTask.of(richMedia));
            } catch (Exception e) {
                PWLog.warn("Can't parse richMedia: " + id, e);
            }
        }
    }
}

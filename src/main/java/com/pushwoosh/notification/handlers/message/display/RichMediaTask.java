/*
 * Runnable that shows one rich media item. The controller is looked up when the task runs rather
 * than when it is created, and a missing controller means nothing is shown.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.PushComponents;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.richmedia.RichMediaController;

final class RichMediaTask implements Runnable {
    private final RichMedia richMedia;

    private RichMediaTask(RichMedia richMedia) {
        this.richMedia = richMedia;
    }

    public static Runnable of(RichMedia richMedia) {
        return new RichMediaTask(richMedia);
    }

    @Override
    public void run() {
        RichMediaController manager = PushComponents.getInstance().getRichMediaController();
        if (manager != null) {
            manager.show(this.richMedia);
        }
    }
}

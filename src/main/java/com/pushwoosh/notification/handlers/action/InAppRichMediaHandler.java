/*
 * Shows rich media identified by the notification's rich media code, using the display mode
 * currently stored in preferences.
 */
package com.pushwoosh.notification.handlers.action;

import android.os.Bundle;

import com.pushwoosh.PushComponents;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.notification.PushBundle;
import com.pushwoosh.repository.PushPreferences;
import com.pushwoosh.repository.Repositories;
import com.pushwoosh.richmedia.RichMediaController;

class InAppRichMediaHandler implements ActionHandler {
    /**
     * The preferences object is looked up once per handler instance. The mode is read on every
     * call, so a changed setting applies to the next notification.
     */
    private final PushPreferences preferences = Repositories.preferences();

    @Override
    public void handle(Bundle notification) {
        String id = PushBundle.getRichMediaCode(notification);
        RichMedia.Builder builder = new RichMedia.Builder();
        builder.setCode(id);
        builder.setMode(this.preferences.richMediaMode().get());
        RichMedia richMedia = builder.build();
        // Without a controller, the rich media that was just built is dropped silently.
        RichMediaController manager = PushComponents.getInstance().getRichMediaController();
        if (manager != null) {
            manager.show(richMedia);
        }
    }
}

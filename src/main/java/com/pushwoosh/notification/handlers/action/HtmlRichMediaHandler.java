/*
 * Shows rich media loaded from the notification's rich media URL. It does nothing when the URL is
 * null or empty, or when no rich media controller is available.
 */
package com.pushwoosh.notification.handlers.action;

import android.os.Bundle;
import android.text.TextUtils;

import com.pushwoosh.PushComponents;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.notification.PushBundle;
import com.pushwoosh.richmedia.RichMediaController;

class HtmlRichMediaHandler implements ActionHandler {
    @Override
    public void handle(Bundle notification) {
        String url = PushBundle.getRichMediaUrl(notification);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        RichMedia.Builder builder = new RichMedia.Builder();
        builder.setUrl(url);
        RichMedia richMedia = builder.build();
        // The controller is fetched on each call, so a missing controller only skips this one
        // display.
        RichMediaController manager = PushComponents.getInstance().getRichMediaController();
        if (manager != null) {
            manager.show(richMedia);
        }
    }
}

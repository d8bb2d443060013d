/*
 * Turns the notification's content code into a rich media URL and shows it through the rich media
 * controller.
 */
package com.pushwoosh.notification.handlers.action;

import android.os.Bundle;

import com.pushwoosh.PushComponents;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.notification.PushBundle;
import com.pushwoosh.richmedia.RichMediaController;

class UrlRichMediaHandler implements ActionHandler {
    @Override
    public void handle(Bundle notification) {
        String code = PushBundle.getContentCode(notification);
        // Only null stops here; an empty code still produces a URL that ends right after the fixed
        // prefix.
        if (code == null) {
            return;
        }
        // The code is appended after a fixed content path, so the code abc yields that prefix
        // followed by abc.
        String richMediaUrl = String.format("https://rich-media.example/content/%s", code);
        RichMedia.Builder builder = new RichMedia.Builder();
        builder.setUrl(richMediaUrl);
        RichMedia richMedia = builder.build();
        RichMediaController manager = PushComponents.getInstance().getRichMediaController();
        if (manager != null) {
            manager.show(richMedia);
        }
    }
}

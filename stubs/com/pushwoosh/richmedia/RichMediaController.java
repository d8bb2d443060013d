// Stand-in for the push SDK's rich-media renderer: a page with a URL is handed to the system's
// browser; content or codes that only the SDK's own web view could render are logged.
package com.pushwoosh.richmedia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pushwoosh.environment.Environment;
import com.pushwoosh.inapp.view.richmedia.model.RichMedia;
import com.pushwoosh.internal.utils.PWLog;

public class RichMediaController {
    public void show(RichMedia richMedia) {
        Context context = Environment.getContext();
        if (richMedia == null || context == null) {
            return;
        }
        if (richMedia.getUrl() == null) {
            PWLog.debug("Rich media without a page, not shown: " + richMedia.getCode());
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(richMedia.getUrl()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

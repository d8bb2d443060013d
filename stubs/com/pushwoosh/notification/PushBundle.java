// Stand-in for the push SDK's payload reader: the keys of a push's data (all strings, as FCM delivers
// them; a flag is "1" or "true").
package com.pushwoosh.notification;

import android.os.Bundle;

public final class PushBundle {
    static final String TITLE = "title";
    static final String TEXT = "text";
    static final String TAG = "tag";
    static final String CONTENT = "content";
    static final String LOCK_SCREEN = "lock_screen";

    private PushBundle() {}

    public static String getHash(Bundle bundle) {
        return bundle.getString("hash");
    }

    public static boolean isLocal(Bundle bundle) {
        return flag(bundle, "local");
    }

    public static boolean isSilent(Bundle bundle) {
        return flag(bundle, "silent");
    }

    /** Code of an in-app rich media. */
    public static String getRichMediaCode(Bundle bundle) {
        return bundle.getString("rich_media");
    }

    public static String getRichMediaUrl(Bundle bundle) {
        return bundle.getString("rich_media_url");
    }

    /** Code of a content page that the rich-media server serves. */
    public static String getContentCode(Bundle bundle) {
        return bundle.getString("content_code");
    }

    static boolean flag(Bundle bundle, String key) {
        String value = String.valueOf(bundle.get(key));
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}

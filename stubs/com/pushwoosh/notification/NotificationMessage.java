// Stand-in for the push SDK's message model: one push's data, as the display chain and the
// notification factory read it.
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NotificationMessage {
    private final Bundle data;

    public NotificationMessage(Bundle data) {
        this.data = data;
    }

    public Bundle toBundle() {
        return data;
    }

    public String getTitle() {
        return data.getString(PushBundle.TITLE);
    }

    public String getText() {
        return data.getString(PushBundle.TEXT);
    }

    public String getTag() {
        return data.getString(PushBundle.TAG);
    }

    public String getContent() {
        return data.getString(PushBundle.CONTENT);
    }

    public String getHash() {
        return PushBundle.getHash(data);
    }

    public boolean isLocal() {
        return PushBundle.isLocal(data);
    }

    public boolean isSilent() {
        return PushBundle.isSilent(data);
    }

    public boolean isLockScreen() {
        return PushBundle.flag(data, PushBundle.LOCK_SCREEN);
    }

    public JSONObject toJson() {
        Map<String, Object> values = new HashMap<>();
        for (String key : data.keySet()) {
            values.put(key, data.get(key));
        }
        return new JSONObject(values);
    }
}

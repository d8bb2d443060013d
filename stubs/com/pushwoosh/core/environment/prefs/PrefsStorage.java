// Stand-in for the push SDK's preference storage: the shared preferences that PushPreferences reads.
package com.pushwoosh.core.environment.prefs;

import android.content.SharedPreferences;

public class PrefsStorage {
    private final SharedPreferences preferences;

    PrefsStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}

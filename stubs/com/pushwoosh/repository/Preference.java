// Stand-in for the push SDK's preference value: one key of the push preferences, read and written
// through the Environment's storage.
package com.pushwoosh.repository;

import android.content.SharedPreferences;

import com.pushwoosh.environment.Environment;

public class Preference<T> {
    private final String key;
    private final T defaultValue;

    Preference(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    private static SharedPreferences store() {
        return Environment.getPrefsStorage().getPreferences();
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Object value = store().getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    public void set(T value) {
        SharedPreferences.Editor editor = store().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }
}

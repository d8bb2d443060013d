// Stand-in for the push SDK's storage factory. Environment.setup calls it right after it holds the
// application context, which is where the storage comes from.
package com.pushwoosh.core.environment.prefs;

import android.content.Context;

import com.pushwoosh.environment.Environment;
import com.pushwoosh.internal.platform.prefs.migration.PrefsMigration;

public final class StorageFactory {
    private StorageFactory() {}

    public static PrefsStorage getPrefsStorage() {
        return new PrefsStorage(Environment.getContext().getSharedPreferences("push", Context.MODE_PRIVATE));
    }

    public static PrefsMigration getPrefsMigration() {
        return new PrefsMigration();
    }
}

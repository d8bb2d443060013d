/*
 * Holds one eagerly created, process-wide set of SDK services built from the application context:
 * preferences, migration, system services, app info, cache, database, application and notification
 * helpers, and a tracker. Until init or initWithForce runs with a non-null context, every field is
 * null and each getter except getInstance returns null. A plain init is ignored while the held
 * context is still reachable. A forced call, or one made after that context has been collected,
 * reassigns every field, so references fetched earlier keep pointing at the old objects.
 */
package com.pushwoosh.environment;

import android.content.Context;

import com.pushwoosh.NotificationHelper;
import com.pushwoosh.environment.system.SystemServiceProvider;
import com.pushwoosh.environment.system.SystemServiceProviderImpl;
import com.pushwoosh.internal.platform.prefs.migration.PrefsMigration;
import com.pushwoosh.internal.utils.Tracker;
import com.pushwoosh.core.environment.db.DbHelper;
import com.pushwoosh.core.environment.db.DbHelperImpl;
import com.pushwoosh.core.environment.cache.CacheStore;
import com.pushwoosh.core.environment.cache.CacheStoreImpl;
import com.pushwoosh.core.environment.prefs.PrefsStorage;
import com.pushwoosh.core.environment.prefs.StorageFactory;

import java.lang.ref.WeakReference;

public final class Environment {
    /**
     * Created at class load, so getInstance never returns null, even before init.
     */
    private static final Environment sInstance = new Environment();

    private PrefsStorage prefsStorage;
    private WeakReference<Context> contextRef;
    private ApplicationHelper applicationHelper;
    private SystemServiceProvider systemServices;
    private AppInfoProvider appInfoProvider;
    private PrefsMigration prefsMigration;
    private DbHelper dbHelper;
    private CacheStore cacheStore;
    private NotificationHelper notificationHelper;
    private Tracker tracker;

    private Environment() {}

    private void setup(Context context) {
        // A new Tracker is made on every setup, so a forced re-init does not carry over state from
        // the previous one.
        this.tracker = new Tracker();
        // Only the application context is kept here, and only weakly. The providers below are
        // given it too, so none of them loses its context with an activity that was passed in.
        context = context.getApplicationContext();
        this.contextRef = new WeakReference<>(context);
        this.prefsStorage = StorageFactory.getPrefsStorage();
        this.prefsMigration = StorageFactory.getPrefsMigration();
        this.systemServices = new SystemServiceProviderImpl(context);
        this.appInfoProvider = new ContextAppInfoProvider(context);
        this.cacheStore = new CacheStoreImpl(context);
        this.dbHelper = new DbHelperImpl(context);
        this.applicationHelper = new ApplicationHelper(context);
        // Built last because it needs the NotificationManager from systemServices, which must
        // already be assigned.
        this.notificationHelper = new NotificationHelper(context, systemServices.getNotificationManager());
    }

    private static boolean isContextAvailable() {
        // This is false both before the first setup and after the weak reference has been cleared;
        // in either case init runs setup again.
        return sInstance.contextRef != null && sInstance.contextRef.get() != null;
    }

    public static AppInfoProvider getAppInfoProvider() {
        return sInstance.appInfoProvider;
    }

    public static Context getContext() {
        return sInstance.contextRef == null ? null : sInstance.contextRef.get();
    }

    public static ApplicationHelper getApplicationHelper() {
        return sInstance.applicationHelper;
    }

    public static Environment getInstance() {
        return sInstance;
    }

    public static SystemServiceProvider getSystemServices() {
        return sInstance.systemServices;
    }

    public static PrefsMigration getPrefsMigration() {
        return sInstance.prefsMigration;
    }

    public static PrefsStorage getPrefsStorage() {
        return sInstance.prefsStorage;
    }

    public static DbHelper getDbHelper() {
        return sInstance.dbHelper;
    }

    public static CacheStore getCacheStore() {
        return sInstance.cacheStore;
    }

    public static Tracker getTracker() {
        return sInstance.tracker;
    }

    public static void init(Context context) {
        initWithForce(context, false);
    }


    public static void initWithForce(Context context, boolean force) {
        // A null context is ignored and leaves any earlier setup in place.
        if (context == null) {
            return;
        }

        // Example: on first use, init(a) runs setup. A later init(b) returns here and keeps a's
        // services. initWithForce(b, true) rebuilds them all from b's application context.
        if (isContextAvailable() && !force) {
            return;
        }

        sInstance.setup(context);
    }

    /**
     * These are instance getters, unlike the static ones, so callers reach them through
     * getInstance(); both return what the last setup assigned.
     */
    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public Tracker getTrackerInstance() {
        return tracker;
    }
}

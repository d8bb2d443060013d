/*
 * Looks up Android system services from a weakly held Context on each call and caches nothing.
 * Each getter returns null when the context has been collected. Otherwise, most pass a Context
 * service-name constant to getSystemService and cast the result to the matching manager type,
 * while getAssets and getPackageManager call the Context directly. Callers therefore have to
 * null-check each result.
 */
package com.pushwoosh.environment.system;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class SystemServiceProviderImpl implements SystemServiceProvider {
    /**
     * Weak, so this provider does not keep the context it was given from being collected.
     */
    private final WeakReference<Context> contextRef;

    public SystemServiceProviderImpl(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Context getContext() {
        return contextRef.get();
    }

    @Override
    public TelephonyManager getTelephonyManager() {
        // The cast holds because TELEPHONY_SERVICE maps to TelephonyManager, and each getter below
        // pairs its constant with its cast type the same way. getSystemService can itself return
        // null for a service the device lacks, so null does not always mean the context is gone.
        return getContext() == null ? null : (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public AssetManager getAssets() {
        return getContext() == null ? null : getContext().getAssets();
    }

    @Override
    public ConnectivityManager getConnectivityManager() {
        return getContext() == null ? null : (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public WindowManager getWindowManager() {
        return getContext() == null ? null : (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * AppOpsManager and APP_OPS_SERVICE exist from API 19 (KITKAT) on. The annotation only
     * silences lint, and this method makes no version check of its own.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public AppOpsManager getAppOpsManager() {
        return getContext() == null ? null : (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
    }

    @Override
    public NotificationManager getNotificationManager() {
        return getContext() == null ? null : (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public PackageManager getPackageManager() {
        // Taken straight from the Context rather than through getSystemService, as getAssets is
        // above.
        return getContext() == null ? null : getContext().getPackageManager();
    }

    @Override
    public PowerManager getPowerManager() {
        return getContext() == null ? null : (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public KeyguardManager getKeyguardManager() {
        return getContext() == null ? null : (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public ActivityManager getActivityManager() {
        return getContext() == null ? null : (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public AudioManager getAudioManager() {
        return getContext() == null ? null : (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public AlarmManager getAlarmManager() {
        return getContext() == null ? null : (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }
}

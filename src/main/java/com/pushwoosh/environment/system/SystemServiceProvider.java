/*
 * Declares getters for Android system managers, the asset manager and the package manager, so code
 * can fetch them without holding a Context. Environment builds a SystemServiceProviderImpl on the
 * application context for this, and its getters return null once that context has been collected.
 */
package com.pushwoosh.environment.system;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

public interface SystemServiceProvider {
    TelephonyManager getTelephonyManager();

    AssetManager getAssets();

    ConnectivityManager getConnectivityManager();

    WindowManager getWindowManager();

    AppOpsManager getAppOpsManager();

    NotificationManager getNotificationManager();

    PackageManager getPackageManager();

    PowerManager getPowerManager();

    KeyguardManager getKeyguardManager();

    ActivityManager getActivityManager();

    AudioManager getAudioManager();

    AlarmManager getAlarmManager();
}

package com.pushwoosh.environment;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.List;

/**
 * Read-only facts about the app and installed packages. The shown implementation returns fallback
 * values when no context is reachable.
 */
public interface AppInfoProvider {
    ApplicationInfo getApplicationInfo2();

    String getPackageName2();

    String getAndroidId();

    String getVersionName();

    String getInstallerPackageName2();

    int getVersionCode();

    List<ApplicationInfo> getInstalledApplications2();

    File getExternalCacheDir2();

    CharSequence getApplicationLabel2();
}

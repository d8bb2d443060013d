/*
 * Declares read-only queries about the running app and its device: package and version details,
 * install source, installed apps, external cache directory, label and the Android ID.
 */
package com.pushwoosh.environment;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.List;

public interface AppInfoProvider {
    ApplicationInfo getApplicationInfo();

    String getPackageName();

    String getAndroidId();

    String getVersionName();

    String getInstallerPackageName();

    int getVersionCode();

    List<ApplicationInfo> getInstalledApplications();

    File getExternalCacheDir();

    CharSequence getApplicationLabel();
}

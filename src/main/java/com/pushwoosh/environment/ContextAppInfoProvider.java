/*
 * Answers app and device queries through a weakly held Context, mostly via its PackageManager and
 * Settings.Secure. Each method reads the weak reference again on every call. Once the context has
 * been collected, the method returns a fallback instead of throwing: an empty string, an empty
 * list, zero or null, depending on the method. Failed lookups in the three methods with try blocks
 * are logged through PWLog and give null or zero.
 */
package com.pushwoosh.environment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.pushwoosh.internal.utils.PWLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class ContextAppInfoProvider implements AppInfoProvider {
    /**
     * Held weakly so this provider does not keep the Context alive; Environment's setup passes it
     * the application context.
     */
    private final WeakReference<Context> contextRef;

    public ContextAppInfoProvider(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Context getContext() {
        return contextRef.get();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo appInfo = null;

        try {
            if (getContext() != null) {
                // GET_META_DATA fills the metaData bundle of the returned ApplicationInfo, so
                // manifest meta-data entries can be read from it.
                appInfo = getContext().getPackageManager().getApplicationInfo(
                        getContext().getPackageName(), PackageManager.GET_META_DATA);
            }
        } catch (Exception e) {
            // Any exception, not just NameNotFoundException, is logged here and leaves the result
            // null.
            PWLog.exception(e);
        }

        return appInfo;
    }

    @Override
    public String getPackageName() {
        // Gives an empty string rather than null when the context is gone, unlike the installer,
        // cache-directory and label getters.
        return getContext() == null ? "" : getContext().getPackageName();
    }

    @Override
    public String getAndroidId() {
        return getContext() == null ? ""
                : Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getVersionName() {
        String version = null;

        try {
            if (getContext() != null) {
                // Flags 0 asks for the basic PackageInfo only; versionName can itself be null when
                // the manifest sets none.
                version = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            PWLog.exception(e);
        }

        return version;
    }
    @Override
    public String getInstallerPackageName() {
        return getContext() == null ? null : getContext().getPackageManager().getInstallerPackageName(getPackageName());
    }

    @Override
    public int getVersionCode() {
        // Stays 0 when the context is gone or the lookup fails, so a result of 0 cannot be told
        // apart from a real version code of 0.
        int versionCode = 0;

        try {
            if (getContext() != null) {
                versionCode = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            PWLog.exception(e);
        }

        return versionCode;

    }

    @Override
    public List<ApplicationInfo> getInstalledApplications() {
        // The explicit type argument makes the empty list match List<ApplicationInfo> in the
        // conditional expression.
        return getContext() == null ? Collections.<ApplicationInfo>emptyList() : getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    }

    @Override
    public File getExternalCacheDir() {
        return getContext() == null ? null : getContext().getExternalCacheDir();
    }

    @Override
    public CharSequence getApplicationLabel() {
        // The label comes from the context's own ApplicationInfo, not from the meta-data lookup in
        // getApplicationInfo.
        return getContext() == null ? null : getContext().getPackageManager().getApplicationLabel(getContext().getApplicationInfo());

    }
}

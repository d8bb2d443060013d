/*
 * Starts the launcher activity of the package named under the bundle's launch key. It stops
 * quietly when there is no context, no such key, no package manager or no launch intent.
 */
package com.pushwoosh.notification.handlers.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pushwoosh.environment.Environment;
import com.pushwoosh.internal.utils.PWLog;

class LaunchAppHandler implements ActionHandler {
    @Override
    public void handle(Bundle notification) {
        Context context = Environment.getContext();
        if (context == null) {
            PWLog.error("Incorrect state of app. Context is null");
            return;
        }
        // A value under this key that is not a String makes this cast throw.
        String packageName = (String) notification.get("launch");
        if (packageName == null) {
            return;
        }
        Intent launchIntent = null;
        // Lookup failures are only logged; launchIntent then stays null and the method returns at
        // the check below.
        try {
            PackageManager packageManager = Environment.getSystemServices().getPackageManager();
            if (packageManager != null) {
                launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            }
        } catch (Exception exception) {
            PWLog.warn("Application not found", exception);
        }
        if (launchIntent == null) {
            return;
        }
        // This flag is needed to start an activity from a context that is not an Activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}

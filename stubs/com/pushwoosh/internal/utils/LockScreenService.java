// Stand-in for the push SDK's lock-screen scheduler: runs a task on the main thread, where views
// (the rich-media display) may be shown.
package com.pushwoosh.internal.utils;

import android.os.Handler;
import android.os.Looper;

public final class LockScreenService {
    private LockScreenService() {}

    public static void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}

// Stands in for Anko Commons (org.jetbrains.anko:anko-commons, not served): doAsync runs its block on a
// background thread, uiThread posts to the main looper (or runs at once on it), bundleOf builds a Bundle
// of the value types the app passes (strings, booleans, doubles, null).
package org.jetbrains.anko

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T> internal constructor(internal val weakRef: WeakReference<T>)

private val background = Executors.newSingleThreadExecutor { Thread(it, "anko-async").apply { isDaemon = true } }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return background.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

fun bundleOf(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in params) when (value) {
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Double -> putDouble(key, value)
        is String -> putString(key, value)
        else -> throw IllegalArgumentException("Unsupported bundle component (${value.javaClass})")
    }
}

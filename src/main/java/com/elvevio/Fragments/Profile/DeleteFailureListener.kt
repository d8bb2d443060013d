/*
 * Logs the message of a failed storage delete under the DropletDebug tag and otherwise ignores the
 * failure.
 */
package com.elvevio.Fragments.Profile

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DeleteFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("DropletDebug", "Error deleting image: ${exception.message}")
    }
}

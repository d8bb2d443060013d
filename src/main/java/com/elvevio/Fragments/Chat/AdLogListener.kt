/*
 * Receives AdMob ad lifecycle callbacks and logs failed loads, leaving the app and closing under
 * one tag; loaded and opened events are not logged.
 */
package com.elvevio.Fragments.Chat

import android.util.Log
import com.google.android.gms.ads.AdListener

// Logs AdMob ad events
class AdLogListener: AdListener() {

    override fun onAdLoaded() {
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.i("admob log", "Ad failed to load!")
    }

    override fun onAdLeftApplication() {
        Log.i("admob log", "Ad left application!")
    }

    override fun onAdOpened() {
        super.onAdOpened()
    }

    override fun onAdClosed() {
        Log.i("admob log", "Ad is closed!")
    }

}

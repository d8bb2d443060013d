// Stand-in for the ads consent SDK's ConsentInformation (com.google.ads.consent), which is not
// served and whose server can't be reached here: the user's consent is kept in the app's
// preferences, and h() (whether the user may be in the EEA) is read from the device's country.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class ConsentInformation private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("ads_consent", Context.MODE_PRIVATE)

    companion object {
        private val eea = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "GR", "DE", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB")

        @JvmStatic
        fun getInstance(context: Context?) = ConsentInformation(context!!)
    }

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString("status", value.name).apply()

    /** No consent server can be reached: the stored status is reported, on the main looper. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // onFailedToUpdateConsentInfo is never called here. The real SDK calls it when the request
        // fails.
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    fun isRequestLocationInEeaOrUnknown(): Boolean = Locale.getDefault().country.let { it.isEmpty() || it in eea }
}

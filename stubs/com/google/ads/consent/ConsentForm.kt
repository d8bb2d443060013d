// Stand-in for the ads consent SDK's consent form (com.google.ads.consent), which is not served and whose
// hosted form can't be loaded here: a plain dialog offering the options the app enabled. The choice is stored
// as the consent status.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

abstract class ConsentFormListener {
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}

    open fun onConsentFormLoaded() {}
}

class ConsentForm private constructor(
    private val context: Context,
    private val listener: ConsentFormListener?,
    private val options: List<ConsentStatus>
) {
    class Builder(private val context: Context?, privacyPolicy: URL) {
        private var listener: ConsentFormListener? = null
        private val options = mutableListOf<ConsentStatus>()

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { options += ConsentStatus.PERSONALIZED }
        fun withNonPersonalizedAdsOption() = apply { options += ConsentStatus.NON_PERSONALIZED }
        fun build() = ConsentForm(context!!, listener, options.toList())
    }

    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormLoaded() }
    }

    fun show() {
        AlertDialog.Builder(context)
            .setItems(options.map { it.name }.toTypedArray()) { _, which ->
                ConsentInformation.getInstance(context).consentStatus = options[which]
                // userPrefersAdFree is always false here, while the SDK's form can offer and
                // report an ad-free choice.
                listener?.onConsentFormClosed(options[which], false)
            }
            .show()
    }
}

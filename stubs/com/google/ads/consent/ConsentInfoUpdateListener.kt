// Stand-in for the ads consent SDK's ConsentInfoUpdateListener (com.google.ads.consent), which is not served.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(error: String)
}

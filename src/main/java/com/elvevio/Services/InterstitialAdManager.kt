/*
 * Keeps one interstitial ad loaded and gives it out only when ads may be shown. Each load builds a
 * consent-aware request, and when no request can be built, nothing loads. After an ad closes, its
 * listener reloads the current interstitial with the same request. getReadyInterstitial checks
 * config and subscription, starts a load when no ad object exists yet, and returns the ad only
 * once it has loaded.
 */
package com.elvevio.Services

import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StoreService
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.elvevio.AppConfig
import com.elvevio.MainApplication
import com.elvevio.R
import org.jetbrains.anko.bundleOf

object InterstitialAdManager {

    private var interstitial: InterstitialAd? = null

    class AdClosedReloader(
        val adRequest: AdRequest
    ) : AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()
            getInterstitial()?.loadAd(adRequest)
        }
    }

    init {
        // The first load starts on the first access to this object.
        loadInterstitial()
    }

    fun loadInterstitial() {
        // Without a request the stored interstitial is left as it was, so while it is still null
        // each getReadyInterstitial call tries again.
        val adRequest = buildAdRequest() ?: return

        val interstitial = InterstitialAd(MainApplication.getInstance())
        InterstitialAdManager.interstitial = interstitial
        interstitial.setAdUnitId(MainApplication.getInstance().getString(R.string.INTERSTITIAL_ID))
        interstitial.setAdListener(AdClosedReloader(adRequest))
        interstitial.loadAd(adRequest)
    }

    fun getReadyInterstitial(): InterstitialAd? {
        if (!AppConfig.isAdsEnabled) return null
        if (AppConfig.AdGate.hidesForSubscribers() && StoreService.isSubscribed()) return null
        if (interstitial == null) {
            loadInterstitial()
            // The load just started cannot be ready yet, so this call returns nothing.
            return null
        }

        return if (interstitial?.isLoaded == true) {
            interstitial
        } else {
            // Nothing ready
            null
        }
    }

    fun getInterstitial() : InterstitialAd? = interstitial

    fun buildAdRequest(): AdRequest? {
        val builder: AdRequest.Builder = AdRequest.Builder()

        AuthService.currentUser?.gender?.toLong()
        AuthService.currentUser?.birthdate?.let { builder.setBirthday(it) }

        val consentInformation = ConsentInformation.getInstance(MainApplication.getInstance())
        // Consent status is checked only for a request from the EEA or an unknown location;
        // otherwise the request stays personalized.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            when (consentInformation.consentStatus) {
                ConsentStatus.NON_PERSONALIZED -> {
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundleOf("npa" to "1"))
                }
                ConsentStatus.UNKNOWN -> {
                    // While consent is unknown no request is built, so no ad is created or loaded.
                    return null
                }
                ConsentStatus.PERSONALIZED -> { } // the request stays personalized
            }
        }

        return builder.build()
    }
}

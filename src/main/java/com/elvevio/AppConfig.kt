package com.elvevio

object AppConfig {

    /**
     * Minimum age criteria for sign up/updating profile age.
     * Default 18.
     */
    val minAge = 18

    /**
     * Maximum number of photos that can be added
     * to the profile via gallery, camera or from social.
     * Default 6.
     */
    val maxPhotos = 6

    /**
     * Whether or not to enable AdMob.
     */
    private val adsEnabled = true

    /**
     * Whether or not to enable push notifications.
     */
    private val pushEnabled = true

    /**
     * Whether or not to enable location based search.
     * Default true.
     */
    private val locationEnabled = true

    /**
     * Whether or not to allow users to manually upload their
     * photos.
     * Default true.
     */
    private val photoUploadEnabled = true

    /**
     * Sets the limit of free likes per [likeDuration] milliseconds.
     * Default 25 per 12 hours.
     */
    val likeCount = 25
    /**
     * A value of -1 marks the second limit as unlimited.
     */
    val unlimitedLikes = -1
    /**
     * This is 12 h × 3,600,000 ms = 43,200,000 ms.
     */
    val likeDuration: Long = 43200000L

    /**
     * Sets the limit of free super likes per [superLikeDuration] milliseconds.
     * Default 3 per 12 hours.
     */
    val superLikeCount: Int = 3

    /**
     * Sets the second limit of super likes per [superLikeDuration] milliseconds.
     * Default 10 per 12 hours.
     */
    val superLikeLimit: Int = 10

    /**
     * This is the same 12-hour window, 43,200,000 ms.
     */
    val superLikeDuration: Long = 43200000L

    /**
     * Whether or not to show explorer options.
     * Default TRUE.
     */
    private val explorerEnabled = true

    /**
     * Number of swipes between interstitial ads.
     * Default 3.
     */
    val swipesBetweenAds = 3

    /**
     * Whether or not rewinding a swipe needs a subscription.
     * Default true.
     */
    val rewindRequiresSubscription = true

    /**
     * Which users see interstitial ads.
     */
    object AdGate {
        fun hidesForSubscribers() = true
    }

    // --------------
    // PROPERTIES
    // --------------

    val isPushEnabled: Boolean
        get() = pushEnabled

    /**
     * These flags are fixed at compile time and are read only through these getters.
     */
    val isAdsEnabled: Boolean
        get() = adsEnabled

    val isExplorerEnabled: Boolean
        get() = explorerEnabled

    val isPhotoUploadEnabled: Boolean
        get() = photoUploadEnabled

    val isLocationEnabled: Boolean
        get() = locationEnabled
}

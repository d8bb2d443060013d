/*
 * Configuration holds process-wide SDK settings: a licence key, the User subclass to use, whether
 * the explorer is premium-only, and separate like and super-like limits for basic and subscribed
 * users, each with a wait time. The configure methods overwrite these values without any checks.
 * likeLimit and superLikeLimit pick the basic or premium value from StoreService.isSubscribed() on
 * every call, so a change in subscription shows up on the next read.
 */
package com.alvovia.dropletsdk

import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.StoreService
import kotlin.reflect.KClass

internal object Configuration {
    internal var licenceKey: String? = null
    var userType: KClass<out User> = User::class

    private var basicLikeLimit = 1500
    private var premiumLikeLimit = -1
    /**
     * 86400000 milliseconds is 24 hours, and the super-like wait time has the same default.
     */
    internal var likeLimitWaitTime: Long = 86400000L
    private var basicSuperLikeLimit = 1
    private var premiumSuperLikeLimit = 5
    internal var superLikeLimitWaitTime: Long = 86400000L
    internal var explorerPremiumOnly = true

    fun configureExplorer(premiumOnly: Boolean) {
        explorerPremiumOnly = premiumOnly
    }

    fun configureLicenceKey(key: String) {
        licenceKey = key
    }

    fun configureLikeLimit(basicLimit: Int, premiumLimit: Int, waitTime: Long) {
        basicLikeLimit = basicLimit
        premiumLikeLimit = premiumLimit
        likeLimitWaitTime = waitTime
    }

    fun configureSuperLikeLimit(basicLimit: Int, premiumLimit: Int, waitTime: Long) {
        basicSuperLikeLimit = basicLimit
        premiumSuperLikeLimit = premiumLimit
        superLikeLimitWaitTime = waitTime
    }

    internal fun likeLimit(): Int {
        if (StoreService.isSubscribed()) {
            return premiumLikeLimit
        } else {
            return basicLikeLimit
        }
    }

    internal fun superLikeLimit(): Int {
        if (StoreService.isSubscribed()) {
            return premiumSuperLikeLimit
        } else {
            return basicSuperLikeLimit
        }
    }
}

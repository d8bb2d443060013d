/*
 * Application subclass that exposes itself statically and configures the Droplet SDK and app
 * services at startup. The constructor stores the instance and attachBaseContext installs
 * MultiDex. After the base setup, onCreate passes the licence key, explorer flag and like limits
 * from AppConfig, the CustomUser type and the subscription product IDs to the SDK, then registers
 * for push notifications and starts the mobile ads SDK.
 */
package com.elvevio

import android.content.Context
import androidx.multidex.MultiDex
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Services.StoreService
import com.elvevio.Model.CustomUser

class MainApplication : DropletBaseApp() {

    companion object {

        private var instance: MainApplication? = null

        /**
         * Throws NullPointerException if called before the application object has been
         * constructed.
         */
        fun getAppContext(): Context {
            return instance!!.applicationContext
        }

        fun getInstance(): MainApplication = instance!!
    }

    init {

        instance = this // Make application context available statically
    }

    override fun attachBaseContext(base: Context?) {

        super.attachBaseContext(base)

        // Multidex init
        MultiDex.install(this)
    }

    override fun onCreate() {

        super.onCreate()

        // Optional configuration requirement
        Configuration.configureLicenceKey(getString(R.string.DROPLET_LICENSE_KEY))

        Configuration.configureExplorer(AppConfig.isExplorerEnabled)

        Configuration.configureLikeLimit(AppConfig.likeCount, AppConfig.unlimitedLikes, AppConfig.likeDuration)

        Configuration.configureSuperLikeLimit(AppConfig.superLikeCount, AppConfig.superLikeLimit, AppConfig.superLikeDuration)

        Configuration.userType = CustomUser::class // Custom user object

        // Set in app purchase product IDs
        StoreService.setProductIDs(
            getString(R.string.IAP_PRODUCT_ID_MONTHLY),
            getString(R.string.IAP_PRODUCT_ID_BIANNUALLY),
            getString(R.string.IAP_PRODUCT_ID_ANNUALLY))

        // Push setup
        com.pushwoosh.Pushwoosh.getInstance().registerForPushNotifications()

        // Ads setup
        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID))
    }
}

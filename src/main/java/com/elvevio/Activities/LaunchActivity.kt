/*
 * Hosts the app's navigation and switches it between an auth graph and a matching graph as
 * AuthService reports login, logout and user-loading events. When a logged-in user starts loading,
 * loggedInLoadingUser sets matchPending. Once loading finishes, loadedCurrentUser calls
 * routeToCurrentScreen, which either sends the user to the next unfinished onboarding screen or
 * consumes matchPending to open the matching graph. The activity also shows banners for chat and
 * match events, and relays the location-settings dialog result back to LocationService. It ties
 * the Firebase connection and its service listeners to the start/stop lifecycle.
 */
package com.elvevio.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.AuthServiceListener
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.database.FirebaseDatabase
import com.elvevio.Interfaces.BackPressHandler
import com.elvevio.Model.CustomUser
import com.elvevio.R
import com.elvevio.Services.GridUserService
import com.tapadoo.alerter.Alerter

class LaunchActivity : AppCompatActivity(),
    AuthServiceListener,
    ChatServiceListener,
    LocationServiceListener {

    /**
     * Set only while a logged-in user is still loading; routeToCurrentScreen clears it when it
     * opens the matching graph, and login and logout also reset it.
     */
    private var matchPending = false

    fun getIsMatchPending() : Boolean {
        return matchPending
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        AuthService.addAuthListener()
        AuthService.listener = this

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID))

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    companion object {
        /**
         * Runs once when the class is loaded, before any instance exists, so vector drawables from
         * resources work on every screen.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    fun routeToCurrentScreen() {
        // A null user or one that isn't a CustomUser triggers a logout and returns without
        // navigating.
        val user = (AuthService.currentUser as? CustomUser) ?: run {
            AuthService.logout(null)
            return
        }

        val navController =        Navigation.findNavController(this, R.id.launch_nav_host_fragment)

        // Checks run in order and only the first unmet step is routed to. For example, a user who
        // has accepted privacy and completed setup but has zero images lands on picture entry.
        if (!user.privacyAccepted()) {
            Log.d("DropletDebug", "Privacy not yet accepted!")
            // The phone and code entry screens keep their current graph. Anywhere else, the back
            // stack is cleared and the auth graph is loaded before the global action runs.
            if (navController.currentDestination?.id != R.id.codeEntryFragment
                &&
                navController.currentDestination?.id != R.id.phoneEntryFragment
            ) {
                // Popping up to and including the start destination empties the back stack, so
                // Back cannot return to screens from the replaced graph.
                val parentNavId = navController.graph.startDestination
                navController.popBackStack(parentNavId, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_privacyFragment)
        } else if (!user.userSetupComplete()) {
            Log.d("DropletDebug", "User setup not complete!")
            if (navController.currentDestination?.id != R.id.codeEntryFragment
                &&
                navController.currentDestination?.id != R.id.phoneEntryFragment
            ) {
                val parentNavId = navController.graph.startDestination
                navController.popBackStack(parentNavId, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_nameEntryFragment)
        } else if (user.images.size == 0) {
            Log.d("DropletDebug", "User image needed")
            if (navController.currentDestination?.id != R.id.codeEntryFragment
                &&
                navController.currentDestination?.id != R.id.phoneEntryFragment
            ) {
                val parentNavId = navController.graph.startDestination
                navController.popBackStack(parentNavId, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_pictureEntryFragment)
        } else if (matchPending) {
            matchPending = false
            val parentNavId = navController.graph.startDestination
            navController.popBackStack(parentNavId, true)
            navController.setGraph(R.navigation.matching_graph)
        }
    }

    /**
     * The error is ignored; any logout resets the pending flag and swaps to a fresh auth graph.
     */
    override fun didLogoutWithError(error: Error?) {
        matchPending = false

        val navController =         Navigation.findNavController(this, R.id.launch_nav_host_fragment)
        val parentNavId = navController.graph.startDestination
        navController.popBackStack(parentNavId, true)
        navController.setGraph(R.navigation.auth_graph)
    }

    // AuthServiceListener

    override fun didLogin() {
        // A direct login skips the onboarding checks and goes straight to the matching graph with
        // an empty back stack.
        matchPending = false

        val navController =        Navigation.findNavController(this, R.id.launch_nav_host_fragment)
        val parentNavId = navController.graph.startDestination
        navController.popBackStack(parentNavId, true)
        navController.setGraph(R.navigation.matching_graph)
    }

    override fun loggedInLoadingUser() {
        Log.d("DropletDebug", "Launch Activity, loggedInLoadingUser")
        matchPending = true
        val navController =        Navigation.findNavController(this,
        R.id.launch_nav_host_fragment
        )

        // This keeps the user on phone or code entry mid-verification while their profile loads;
        // from any other screen the auth graph is shown.
        if (
            navController.currentDestination?.id != R.id.codeEntryFragment
            &&
            navController.currentDestination?.id != R.id.phoneEntryFragment
        ) {
            val parentNavId = navController.graph.startDestination
            navController.popBackStack(parentNavId, true)
            navController.setGraph(R.navigation.auth_graph)
        }
    }

    override fun loadedCurrentUser() {
        Log.d("DropletDebug", "Launch Activity, loadedCurrentUser")
        // Routing uses the user that has just loaded; other users are then loaded, and existing
        // geo queries and listeners are cleared.
        routeToCurrentScreen()
        UserService.loadUsers()
        GridUserService.clearGeoQueriesAndListeners()
    }

    override fun didSignInWithAuthResult(authResult: AuthResult) { }

    override fun onSupportNavigateUp() =
            Navigation.findNavController(this,
                    R.id.launch_nav_host_fragment
            ).navigateUp()


    // ChatServiceListener

    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        // A banner appears only for a new message in a chat other than the open one, sent by
        // someone other than the current user.
        if (isNew && chat.chatId != ChatService.currentChatId &&
                message.senderId != AuthService.currentUser?.uid
        ) {
            showNewMessageNotification()
        }
    }

    override fun didReceiveNewMatch(user: User) {
        // If no chat exists for the user, the null id is still compared. So a banner is skipped
        // only when currentChatId is also null.
        if (ChatService.getChatFor(user)?.chatId != ChatService.currentChatId) {
            showNewMatchNotification()
        }
    }

    // LocationServiceListener

    override fun locationFetchFailed(error: Error) {
        Log.d("DropletDebug", "Error determining location: " + error.localizedMessage)
    }

    override fun needLocationRequest(exception: ResolvableApiException) {
        try {
            // The settings dialog's outcome comes back to onActivityResult under
            // REQUEST_CHECK_LOCATION_SETTINGS.
            exception.startResolutionForResult(this, LocationService.REQUEST_CHECK_LOCATION_SETTINGS)
        } catch (sendEx: IntentSender.SendIntentException) {
        }
    }

    // Result of the location settings resolution dialog
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == LocationService.REQUEST_CHECK_LOCATION_SETTINGS) {
            // On OK, location is requested again. On cancel, every registered listener gets a
            // generic failure. Any other result code for this request does nothing.
            if (resultCode == Activity.RESULT_OK) {
                LocationService.requestLocation()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                for (listener in LocationService.listeners) {
                    listener.locationFetchFailed(Error())
                }
            }
        } else {
            // Other request codes go to the default handling, so fragments can still receive their
            // own results.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * This is assigned in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    fun getFirebaseAnalytics() = mFirebaseAnalytics

    fun clearVerificationPrefs() {
        // getPreferences uses this activity's private preferences file, the same one
        // saveVerification writes to, and removes both keys it stores.
        this.getPreferences(Context.MODE_PRIVATE)?.apply {
            edit()?.run {
                remove("verificationID")
                remove("phoneNumber")
                apply()
            }
        }
    }

    fun showNewMessageNotification() {
        Alerter.create(this).run {
            setTitle("New Message Received")
            setBackgroundColorInt(resources.getColor(R.color.darkPurple))
            // The banner stays up for 2000 ms unless swiped away.
            setDuration(2000)
            hideIcon()
            enableVibration(true)
            enableSwipeToDismiss()
            show()
        }
    }

    fun showNewMatchNotification() {
        Alerter.create(this).run {
            setTitle("You Have a New Match")
            setBackgroundColorInt(resources.getColor(R.color.darkPurple))
            setDuration(2000)
            hideIcon()
            enableVibration(true)
            enableSwipeToDismiss()
            show()
        }
    }

    fun saveVerification(verificationID: String, phoneNumber: String?) {
        this.getPreferences(Context.MODE_PRIVATE)?.apply {
            edit().run {
                // A null phone number leaves any previously stored number in place while the
                // verification ID is overwritten.
                if (phoneNumber != null) {
                    putString("phoneNumber", phoneNumber)
                }
                putString("verificationID", verificationID)

                apply()
            }
        }
    }


    override fun onStart() {
        super.onStart()

        // The database connection is brought online here and taken offline in onStop. Chat and
        // location listeners are registered only while the activity is visible.
        FirebaseDatabase.getInstance().goOnline()

        LocationService.addListener(this)
        ChatService.addListener(this)
    }

    override fun onStop() {
        FirebaseDatabase.getInstance().goOffline()

        ChatService.removeListener(this)
        LocationService.removeListener(this)

        super.onStop()
    }

    override fun onDestroy() {
        // Only a real finish removes the auth listener. A recreation, such as a rotation, leaves
        // it registered, and the new instance's onCreate sets itself as the listener.
        if (isFinishing) {
            AuthService.removeAuthListener()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // LocationService is blocked from delivering updates while paused; onResume allows them
        // again.
        LocationService.locationUpdatesAllowed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        LocationService.locationUpdatesAllowed = true

        // Purchases are re-queried on every resume.
        StoreService.queryPurchases()
    }

    override fun onBackPressed() {
        // The first fragment is taken to be the nav host, and its first child to be the visible
        // screen.
        val navFragment: Fragment? = supportFragmentManager.fragments.firstOrNull()
        val currentFragment: Fragment? = navFragment?.getChildFragmentManager()?.getFragments()?.firstOrNull()

        if (currentFragment is BackPressHandler) {
            // If the screen returns true, it has consumed Back. Otherwise, or if it doesn't handle
            // Back, the default behaviour runs.
            val handled: Boolean = currentFragment.onBackPressed()
            if (handled) {
                return
            }
        }
        super.onBackPressed()
    }

}

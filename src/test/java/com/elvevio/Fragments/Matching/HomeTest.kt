/*
 * Drives the signed-in home through LaunchActivity: swiping cards and their limits, the grid and
 * its sort, the location permission screen, match banners and banning. signIn resets
 * GridUserService, signs Max in and seeds alice, bella and carol with different ages, geo
 * positions and last_sign_in values. The activity is built only when a test calls start or
 * openGrid, so a test can first set permission or database state. Private helpers find
 * MatchingFragment and GridMatchingFragment among fragmentsOf(activity) to read cards, grid cells,
 * shown dialogs and banners, and swipe feeds synthetic touches to the Koloda card stack. signOut
 * destroys the controller, so every test must call start.
 */
package com.elvevio.Fragments.Matching

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.android.billingclient.api.BillingClient
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.limit.LikeLimitDialog
import com.elvevio.Fragments.limit.SuperLikeLimitDialog
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.R
import com.elvevio.Services.GridUserService
import com.elvevio.Services.RecentSignInFilter
import com.elvevio.ViewIds
import com.elvevio.fragmentsOf
import com.elvevio.idle
import com.elvevio.placeInGeoIndex
import com.elvevio.profile
import com.elvevio.readDatabase
import com.elvevio.signOutUnpaid
import com.elvevio.signInNewUser
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import com.yalantis.library.Koloda
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The signed-in home, driven through LaunchActivity as the app runs: cards, limits, grid, permission, ban. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val db = FirebaseDatabase.getInstance()
    /**
     * Max signs in here and every seeded profile stores this same location, while each user's geo
     * index position is passed separately to seed.
     */
    private val here = GeoLocation(52.5201, 13.4051)
    private lateinit var me: String
    private lateinit var controller: ActivityController<LaunchActivity>
    /**
     * A getter, so each read goes through the controller set by start; reading it before start
     * throws because controller is lateinit.
     */
    private val activity get() = controller.get()
    private val nav get() = Navigation.findNavController(activity, R.id.launch_nav_host_fragment)

    @Before
    fun signIn() {
        // GridUserService is reached statically, so it is reset before each test's sign-in.
        GridUserService.reset()
        me = signInNewUser(here)
        // Max's last_sign_in of 0 is older than every seeded user's.
        db.getReference("users/$me").setValue(profile("Max", 1, 2, 30, here) + mapOf("last_sign_in" to 0L, "privacyAccepted" to 1L))
        // Alice signed in at 2000 and Bella at 1000, so by time Alice comes first; Alice's geo
        // point is farther away than Bella's, so by distance Bella comes first.
        seed("alice", "Alice", 28, GeoLocation(52.5301, 13.4151), 2_000)
        seed("bella", "Bella", 29, GeoLocation(52.5211, 13.4061), 1_000)
        seed("carol", "Carol", 70, GeoLocation(52.5211, 13.4061), 3_000)   // outside my age filter
    }

    private fun start(locationGranted: Boolean = true) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission is set before the activity is built, so the launch already sees it
        // granted or denied.
        if (locationGranted) app.grantPermissions(ACCESS_FINE_LOCATION) else app.denyPermissions(ACCESS_FINE_LOCATION)
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Idles at most ten times, and only while usersForDisplay is still empty; after ten rounds
        // the test goes on even if nothing loaded.
        repeat(10) { if (UserService.usersForDisplay.isEmpty()) idle() }   // signed in, routed home, users loaded
    }

    @After
    fun signOut() {
        signOutUnpaid()
        // The activity is finished and then driven through pause, stop and destroy.
        activity.finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun cardsShowFittingUsersAndEachSwipeIsRecorded() {
        start()
        assertEquals(R.id.rootFragment, nav.currentDestination?.id)
        // Carol is outside the age filter, so only two cards show.
        assertEquals(listOf("Alice 28", "Bella 29"), cardNames())   // last signed in first

        // dx -600 moves the touch from x 500 to x -100.
        swipe(-600f)                          // drag left: pass
        assertEquals("pass", readDatabase("user_swipes/$me/alice/type"))
        click(ViewIds.rewindButton)           // rewind needs a subscription: the upgrade dialog
        val upgrade = shown<UpgradeDialogFragment>()!!
        val plans = listOf(ViewIds.monthlyButton, ViewIds.biannuallyButton, ViewIds.annuallyButton)
            .map { upgrade.requireView().findViewById<TextView>(it).text.toString() }
        // Every plan label must contain a "$" price; the list itself is the failure message.
        assertTrue(plans.toString(), plans.all { it.contains("$") })
        // Tapping a plan without a recorded purchase must leave Max unsubscribed.
        upgrade.requireView().findViewById<View>(ViewIds.monthlyButton).performClick()
        idle()
        assertFalse(StoreService.isSubscribed())
        upgrade.dismiss()

        BillingClient.recordPurchaseForTest(StoreService.monthlySku)
        idle()
        click(ViewIds.rewindButton)
        // With a subscription, rewind removes the pass on alice from user_swipes and restores her
        // card.
        assertNull(readDatabase("user_swipes/$me/alice"))
        assertEquals(listOf("Alice 28", "Bella 29"), cardNames())

        // Ultra-like acts on the top card (Alice) and like on the next one (Bella).
        click(ViewIds.ultraLikeButton)
        click(ViewIds.likeButton)
        assertEquals("superlike", readDatabase("user_swipes/$me/alice/type"))
        assertEquals("like", readDatabase("user_swipes/$me/bella/type"))
        // With both cards used and carol filtered out, the out-of-users view shows.
        assertEquals(View.VISIBLE, home().requireView().findViewById<View>(ViewIds.outOfUsersView).visibility)
    }

    @Test
    fun limitsOpenTheirDialogsInsteadOfSwiping() {
        start()
        // Both limits are lifted a minute from now, so they are still in force when the buttons
        // are tapped.
        AuthService.currentUser!!.likeLimitLifted = Date(System.currentTimeMillis() + 60_000)
        AuthService.currentUser!!.superLikeLimitLifted = Date(System.currentTimeMillis() + 60_000)
        click(ViewIds.likeButton)
        assertNotNull(shown<LikeLimitDialog>())
        click(ViewIds.ultraLikeButton)
        val superLimit = shown<SuperLikeLimitDialog>()!!
        // Hitting a limit writes no swipe and keeps both cards.
        assertNull(readDatabase("user_swipes/$me"))
        assertEquals(2, cardNames().size)

        superLimit.requireView().findViewById<View>(ViewIds.limitDialogUpgradeButton).performClick()
        idle()
        assertNotNull(shown<UpgradeDialogFragment>())
    }

    @Test
    fun gridShowsTheUsersAndItsSortSheetReorders() {
        openGrid()
        // The grid's default order puts Bella, who is nearer, before Alice.
        assertEquals(listOf("Bella 29", "Alice 28"), gridNames())   // nearest first

        sortGridByTime()
        assertEquals(listOf("Alice 28", "Bella 29"), gridNames())   // last signed in first
    }

    @Test
    fun gridSortedByTimeBeforeALocationIsKnownWaitsForItThenLoadsByTime() {
        openGrid()
        // The location is cleared before the sort is chosen.
        LocationService.currentLocation = null
        sortGridByTime()
        // With no location the time sort must not show the out-of-users view.
        assertEquals(View.GONE, grid().requireView().findViewById<View>(ViewIds.outOfUsersView).visibility)   // waiting, not out of users
        LocationService.currentLocation = LabelledLocation("Here", here.latitude, here.longitude)
        GridUserService.locationDidChange()   // as LocationService tells it once the location arrives (Play services can't answer here)
        idle()
        assertEquals(listOf("Alice 28", "Bella 29"), gridNames())
    }

    @Test
    fun timeSearchPagesGoOnAfterThePreviousPageWithoutRepeatingUsers() {
        // The nine extra users share last_sign_in 500 and the same geo point.
        start()
        (1..9).forEach { seed("u$it", "U$it", 30, here, 500) }   // signed in at the same time
        // A page size of 10 over the geo/f_m index written by seed.
        val filter = RecentSignInFilter(db.getReference("geo/f_m"), 10)
        val pages = mutableListOf<List<String?>>()
        // The error callback is empty, and idle after each fetch lets a page arrive before the
        // next one is requested.
        repeat(2) { filter.fetchNextPage({ page -> pages += page.children.map { it.key } }, {}); idle() }
        assertEquals(10, pages[0].size)
        // The first page is full and the second holds only u1 and u2, none of them repeated from
        // the first.
        assertEquals(listOf("u1", "u2"), pages[1])
    }

    @Test
    fun withoutLocationPermissionItsScreenOpensAndGrantingReturns() {
        start(locationGranted = false)
        assertEquals(R.id.locationPermissionFragment, nav.currentDestination?.id)
        activity.findViewById<View>(ViewIds.allowLocationButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // intArrayOf(0) reports PERMISSION_GRANTED for the requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        assertEquals(R.id.rootFragment, nav.currentDestination?.id)
    }

    @Test
    fun aMutualLikeShowsTheNewMatchDialogAndBannersForTheMatchAndItsMessages() {
        // Alice already likes Max, so his like on her card makes the like mutual.
        db.getReference("user_likes/alice/$me").setValue(1L)
        start()
        home().requireView().findViewById<View>(ViewIds.likeButton).performClick()
        // Idling the main looper runs only tasks already due and does not move the clock forward,
        // so the banner is still attached when it is read.
        shadowOf(Looper.getMainLooper()).idle()   // a banner hides itself after two seconds
        assertEquals(listOf("You Have a New Match"), banners())
        assertNotNull(shown<NewMatchDialogFragment>())

        // The match has created a chat with alice, and its id is used to write her reply.
        val chatId = ChatService.getChatFor("alice")!!.chatId
        db.getReference("messages/$chatId/m1").setValue(mapOf("chat_id" to chatId, "sender_id" to "alice", "receiver_id" to me,
            "timestamp" to System.currentTimeMillis(), "type" to "text", "text" to "Hi Max"))
        shadowOf(Looper.getMainLooper()).idle()
        // Both banners are present at once because neither has reached its two-second timeout.
        assertEquals(listOf("You Have a New Match", "New Message Received"), banners())
    }

    @Test
    fun aBannedUserIsLoggedOutToTheLoginScreen() {
        start()
        // Setting banned/$me while the home is open must send Max to the login screen.
        db.getReference("banned/$me").setValue(true)
        idle()
        assertEquals(R.id.loginFragment, nav.currentDestination?.id)
    }

    /**
     * Banners are TextViews added directly to the window's decor view, read in child order.
     */
    private fun banners() = (activity.window.decorView as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
        .filterIsInstance<TextView>().map { it.text.toString() }

    private fun home() = fragmentsOf(activity).filterIsInstance<MatchingFragment>().single()

    private fun grid() = fragmentsOf(activity).filterIsInstance<GridMatchingFragment>().single()

    private fun openGrid() {
        start()
        home().requireView().rootView.findViewById<View>(ViewIds.gridSwitch).performClick()
        idle()
    }

    private fun sortGridByTime() {
        grid().requireView().findViewById<View>(ViewIds.sortByButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.sortByTimeButton).performClick()
        idle()
    }

    private inline fun <reified T : DialogFragment> shown(): T? =
        fragmentsOf(activity).filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    private fun cardNames(): List<String> {
        idle()
        val koloda = home().requireView().findViewById<Koloda>(ViewIds.cardHolder)
        // Reads from the last child down to 0, so the top card is listed first.
        return (koloda.childCount - 1 downTo 0).map { koloda.getChildAt(it).findViewById<TextView>(ViewIds.cardNameLabel).text.toString() }
    }

    private fun gridNames(): List<String> {
        val list = grid().requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // The RecyclerView is measured and laid out at 1080 by 1920 so it creates its children;
        // cells with empty name labels are then dropped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(ViewIds.gridCellNameLabel).text.toString() }
            .filter { it.isNotEmpty() }
    }

    private fun click(id: Int) {
        home().requireView().findViewById<View>(id).performClick()
        idle()
    }

    private fun swipe(dx: Float) {
        val koloda = home().requireView().findViewById<Koloda>(ViewIds.cardHolder)
        val t = SystemClock.uptimeMillis()
        // Three events at fractions 0, 0.5 and 1 of dx over 100 ms at y 800; for dx -600 the x
        // values are 500, 200 and -100.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f).forEach { (action, f) ->
            koloda.dispatchTouchEvent(MotionEvent.obtain(t, t + (f * 100).toLong(), action, 500f + dx * f, 800f, 0))
        }
        idle()
    }

    private fun seed(uid: String, name: String, age: Int, at: GeoLocation, signedIn: Long) {
        // The profile gets last_sign_in here, and the geo entry gets the same value only after
        // placeInGeoIndex's write has been idled; RecentSignInFilter in the paging test reads that
        // geo/f_m path.
        db.getReference("users/$uid").setValue(profile(name, 2, 1, age, here) + mapOf("last_sign_in" to signedIn))
        placeInGeoIndex("f_m", uid, at)
        idle()
        db.getReference("geo/f_m/$uid/last_sign_in").setValue(signedIn)
    }
}

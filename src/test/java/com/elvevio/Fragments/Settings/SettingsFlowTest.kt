/*
 * Drives the settings and explorer screens of LaunchActivity under Robolectric for a freshly
 * signed-in user. Each test checks that a control writes to UserSettings or the database, or that
 * it moves the nav controller to the expected destination. start() seeds the backend before the
 * activity exists, and stop() clears sign-in, purchases and UserSettings so tests stay
 * independent. The helpers find views, click and then idle the main looper, and compare
 * destinations by resource name. The last test answers the Maps delegates with reflection proxies
 * so that AddLocationFragment's map callbacks can run.
 */
package com.elvevio.Fragments.Settings

import android.location.Address
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserSettings
import com.android.billingclient.api.BillingClient
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.R
import com.elvevio.Utils.DistanceFormatter
import com.elvevio.ViewIds
import com.elvevio.idle
import com.elvevio.profile
import com.elvevio.readDatabase
import com.elvevio.signOutUnpaid
import com.elvevio.signInNewUser
import com.firebase.geofire.GeoLocation
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import io.apptik.widget.MultiSlider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.util.Locale

/** Settings and explorer locations, opened from the home of a signed-in user and driven through the real screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest {
    /**
     * Built anew in each start(), so the getters below always resolve against the current activity
     * rather than one from an earlier test.
     */
    private lateinit var controller: ActivityController<LaunchActivity>
    private val activity get() = controller.get()
    private val nav get() = Navigation.findNavController(activity, R.id.launch_nav_host_fragment)
    /**
     * The nav host fragment; its child fragment manager holds the current screen and any dialog it
     * shows.
     */
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.launch_nav_host_fragment)!!
    private lateinit var uid: String

    @Before
    fun start() {
        val here = GeoLocation(52.52, 13.40)
        uid = signInNewUser(here)
        // Written before the activity is built, so the launch flow reads a complete profile on its
        // first load; the idle that follows lets the write settle.
        FirebaseDatabase.getInstance().getReference("users/$uid").setValue(profile("Ann", 2, 1, 30, here) + mapOf("privacyAccepted" to 1_600_000_000L))
        idle()
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
        // The matching graph is where the signed-in home is; every navigation check below depends
        // on starting there.
        assertEquals(R.id.matching_graph, nav.graph.id)
    }

    @After
    fun stop() {
        // Sign-out and purchase clearing come first, then the UserSettings reset, so locations or
        // an active location set by one test cannot leak into the next.
        signOutUnpaid()
        UserSettings.resetUserSettings()
    }

    private fun <T : View> v(id: Int): T = activity.findViewById<T>(id)!!
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Idles after the click so that posted work, such as database writes and navigation, has run
     * before the next assertion.
     */
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * Entry names are compared instead of raw ids, so a failure shows readable destination names.
     */
    private fun at(destination: Int) = assertEquals(activity.resources.getResourceEntryName(destination),
        activity.resources.getResourceEntryName(nav.currentDestination!!.id))
    /**
     * The holder exists only for a row that has been laid out; the row is clicked and the looper
     * idled before the itemView is returned.
     */
    private fun row(position: Int) = v<RecyclerView>(ViewIds.locationsRecyclerView)
        .findViewHolderForAdapterPosition(position)!!.itemView.also { it.performClick(); idle() }
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * The upgrade dialog is looked up among the nav host's child fragments, not the activity's.
     */
    private fun upgradeShown() = host.childFragmentManager.fragments.any { it is UpgradeDialogFragment }

    private fun openSettings() {
        click(ViewIds.homeSettingsButton)
        at(R.id.settingsFragment)
    }

    /** A finger drag along the slider's middle line. */
    private fun drag(slider: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to (fromX + toX) / 2, MotionEvent.ACTION_MOVE to toX,
            MotionEvent.ACTION_UP to toX).forEach { (action, x) ->
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, slider.height / 2f, 0))
        }
        idle()
    }

    @Test
    fun slidersAndSwitchesSaveTheirValues() {
        openSettings()
        val distance = v<SeekBar>(ViewIds.distanceSlider)
        assertEquals(25, distance.progress)
        // Setting progress from code does not call onStopTrackingTouch, so the test calls the
        // listener through the shadow; the label and maxDistance are checked after that call (40
        // becomes 40000f for the formatter).
        distance.progress = 40
        shadowOf(distance).onSeekBarChangeListener.onStopTrackingTouch(distance)
        assertEquals(DistanceFormatter.formatDistanceRounded(40000f), text(ViewIds.distanceLabel))
        assertEquals(40, UserSettings.maxDistance)

        val age = v<MultiSlider>(ViewIds.ageSlider)
        assertEquals("18 - 60+", text(ViewIds.ageLabel))
        // Starts one pixel inside the right padding so the touch lands on the max thumb. The
        // resulting value depends on the view's width, so only the range 19..59 is asserted.
        drag(age, age.width - age.paddingRight - 1f, age.width / 2f)
        val max = age.getThumb(1).value
        assertTrue(max in 19..59)
        assertEquals("18 - $max", text(ViewIds.ageLabel))
        // The database returns whole numbers as Long, hence toLong.
        assertEquals(max.toLong(), readDatabase("users/$uid/filters/maxAge"))
        // Dragging to the full width gives the "60+" label and stores 60.
        drag(age, age.width / 2f, age.width.toFloat())
        assertEquals("18 - 60+", text(ViewIds.ageLabel))
        assertEquals(60L, readDatabase("users/$uid/filters/maxAge"))

        // Each switch is held pressed around its click, as a user's tap would leave it; its
        // checked state after the toggle is the value expected to be saved.
        val switched = listOf(ViewIds.showMeSwitch, ViewIds.matchNotificationsSwitch, ViewIds.messageNotificationsSwitch, ViewIds.inAppSoundsSwitch)
            .map { v<SwitchCompat>(it).run { isPressed = true; performClick(); isPressed = false; isChecked } }
        idle()
        // The first three switches are stored under user_settings, while in-app sounds lives only
        // in UserSettings.
        assertEquals(switched.take(3), listOf("showMe", "matchNotifications", "messageNotifications").map { readDatabase("user_settings/$uid/$it") })
        assertEquals(switched[3], UserSettings.inAppSounds)
    }

    @Test
    fun interestedInIsSavedTickedAndLabelled() {
        openSettings()
        // The profile's interestedIn of 1 shows as "Men".
        assertEquals("Men", text(ViewIds.interestedInLabel))
        click(ViewIds.interestedInCardView)
        at(R.id.interestedInSelectFragment)
        assertTrue(shown(ViewIds.menButtonTick))
        click(ViewIds.womenButton)
        // Women is stored as 2 and men and women as 3; only the chosen option's tick is visible.
        assertEquals(2L, readDatabase("users/$uid/filters/interestedIn"))
        assertTrue(shown(ViewIds.womenButtonTick) && !shown(ViewIds.menButtonTick) && !shown(ViewIds.menAndWomenButtonTick))
        click(ViewIds.menAndWomenButton)
        assertEquals(3L, readDatabase("users/$uid/filters/interestedIn"))
        // Back on settings, the label reflects the last choice.
        nav.navigateUp(); idle()
        assertEquals("Men and women", text(ViewIds.interestedInLabel))
    }

    @Test
    fun termsAndPrivacyOpenTheWebView() {
        openSettings()
        click(ViewIds.termsButton)
        at(R.id.webViewFragment)
        // The page to show travels as the nav argument urlToLoad.
        assertEquals(activity.getString(R.string.SETTINGS_TERMS_URL), nav.currentBackStackEntry!!.arguments!!.getString("urlToLoad"))
        nav.navigateUp(); idle()
        click(ViewIds.privacyButton)
        assertEquals(activity.getString(R.string.SETTINGS_PRIVACY_URL), nav.currentBackStackEntry!!.arguments!!.getString("urlToLoad"))
    }

    @Test
    fun logOutReturnsToLogin() {
        openSettings()
        click(ViewIds.logoutButton)
        assertNull(AuthService.currentUser)
        at(R.id.loginFragment)
    }

    @Test
    fun deleteAccountOffersHidingThenDeletes() {
        openSettings()
        click(ViewIds.deleteButton)
        at(R.id.deleteAccountFragment)
        // Hiding sets showMe to false and returns to settings without deleting anything.
        click(ViewIds.hideAccountButton)
        at(R.id.settingsFragment)
        assertEquals(false, readDatabase("user_settings/$uid/showMe"))

        click(ViewIds.deleteButton)
        // Deleting removes users/uid, signs out of FirebaseAuth and ends on login.
        click(ViewIds.deleteAccountButton)
        assertNull(readDatabase("users/$uid"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        at(R.id.loginFragment)
    }

    @Test
    fun explorerLocationsNeedASubscription() {
        // One saved location, so row 1 is that place and row 2 the row after it. For an unpaid
        // user, both open the upgrade dialog and activeLocation stays -1.
        UserSettings.locations = listOf(LabelledLocation("Porto", 41.15, -8.61))
        click(ViewIds.explorerButton)
        at(R.id.selectLocationFragment)
        assertTrue(shown(ViewIds.currentLocationCheckMark))
        row(1)
        assertTrue(upgradeShown())
        assertEquals(-1, UserSettings.activeLocation)
        // Dismissed so that the second check has to see a newly opened dialog.
        host.childFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().forEach { it.dismiss() }
        idle()
        row(2)
        assertTrue(upgradeShown())
        at(R.id.selectLocationFragment)
    }

    /** Plays the Play services map renderer, which can't load here: [markers] holds the markers added. */
    private val markers = mutableListOf<zzt>()
    /**
     * Builds a dynamic proxy for an interface. equals is identity; otherwise answer decides. A
     * null answer falls back by return type: false, 0 or 0f for those primitives, another proxy
     * for an interface, and null for anything else. This lets chained calls on returned delegates
     * go on without failing.
     */
    private fun <T> fake(type: Class<T>, answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
            val a = args ?: arrayOf()
            if (m.name == "equals") self === a[0] else answer(m.name, a) ?: when (m.returnType) {
                java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Float.TYPE -> 0f
                else -> if (m.returnType.isInterface) fake(m.returnType) else null
            }
        })

    @Test
    fun subscriberAddsAPlaceAndChoosesLocations() {
        // The purchase is delivered to billing listeners on the main looper, so the idle must come
        // before isSubscribed is checked.
        BillingClient.recordPurchaseForTest(activity.getString(R.string.IAP_PRODUCT_ID_ANNUALLY))
        idle()
        assertTrue(StoreService.isSubscribed())
        openSettings()
        click(ViewIds.locationCardView)
        // With no saved locations, row 1 opens the add-location screen.
        row(1)
        at(R.id.addLocationFragment)

        // Installed before onMapReady, which may build camera updates or marker icons through
        // these factories.
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java))
        BitmapDescriptorFactory.zza(fake(zze::class.java))
        val screen = host.childFragmentManager.primaryNavigationFragment as AddLocationFragment
        // addMarker returns a marker proxy whose title, snippet and position echo the options it
        // was given.
        screen.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java) { name, a ->
            if (name != "addMarker") null else (a[0] as MarkerOptions).let { o ->
                fake(zzt::class.java) { n, _ -> mapOf("getTitle" to o.title, "getSnippet" to o.snippet, "getPosition" to o.position)[n] }
            }.also { markers += it }
        }))

        // The search bar starts the autocomplete screen for a result; that screen is built from
        // the same intent, given a geocoder answer, and its result is passed back as
        // onActivityResult would deliver it.
        click(ViewIds.searchBar)
        val started = shadowOf(activity).nextStartedActivityForResult
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java, started.intent).setup().get()
        shadowOf(search.geocoder).setFromLocation(listOf(Address(Locale.UK).apply {
            locality = "Lisbon"; countryName = "Portugal"; latitude = 38.72; longitude = -9.14
        }))
        search.searchField.setText("lisb")
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idle()
        assertEquals("Lisbon", text(ViewIds.searchBar))

        // Clicking the single marker's info window saves the place, makes it active (index 0) and
        // returns to the location list.
        screen.onInfoWindowClick(Marker(markers.single()))
        idle()
        at(R.id.selectLocationFragment)
        assertEquals(listOf("Lisbon" to 38.72), UserSettings.locations.map { it.name to it.latitude })
        assertEquals(0, UserSettings.activeLocation)
        assertTrue(shown(ViewIds.explorerCheckMark) && !shown(ViewIds.currentLocationCheckMark))
        // Row 0 selects the current location (-1), and row 1 selects the first saved place (0).
        row(0)
        assertEquals(-1, UserSettings.activeLocation)
        row(1)
        assertEquals(0, UserSettings.activeLocation)

        nav.navigateUp(); idle()
        // With a saved place active, settings shows the explorer heading and the place's name.
        assertEquals(activity.getString(R.string.SETTINGS_LOCATION_EXPLORER_LOCATION_HEADING), text(ViewIds.locationHeading))
        assertEquals("Lisbon", text(ViewIds.currentLocationLabel))
    }
}

/*
 * Starts LaunchActivity on an empty in-memory store and drives the sign-in and profile screens
 * through their views by id. Each click is followed by idle, so navigation and backend callbacks
 * finish before checks run. Checks look at the current navigation destination by resource name,
 * Firebase's current user, the activity's preferences, and database values. Teardown signs out,
 * destroys the activity and clears AuthService.listener.
 */
package com.elvevio.Fragments.Auth

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.R
import com.elvevio.UI.CodeEntryEditText
import com.elvevio.ViewIds
import com.elvevio.idle
import com.elvevio.pickPicture
import com.elvevio.readDatabase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.InMemoryStore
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Calendar

/** A new user signs in and sets up a profile, driven through the real screens of LaunchActivity. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    /**
     * Set in start before each test.
     */
    private lateinit var controller: ActivityController<LaunchActivity>
    /**
     * These getters are evaluated on every use, so they follow the current activity, navigation
     * state and signed-in user. uid throws when nobody is signed in.
     */
    private val activity get() = controller.get()
    private val nav: NavController get() = Navigation.findNavController(activity, R.id.launch_nav_host_fragment)
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    @Before
    fun start() {
        InMemoryStore.reset()
        // setup drives the activity through create, start and resume, so the login screen is on
        // display.
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
    }

    @After
    fun stop() {
        // Signing out before the activity goes away leaves the next test starting signed out.
        FirebaseAuth.getInstance().signOut()
        idle()
        activity.finish()
        controller.pause().stop().destroy()
        AuthService.listener = null // the activity set itself and is gone; later tests must not reach it
    }

    /**
     * Fails at once if the id is not in the current view hierarchy.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Entry names are compared instead of ids, so a failure reads, for example, "privacyFragment"
     * against "loginFragment".
     */
    private fun at(destination: Int) = assertEquals(activity.resources.getResourceEntryName(destination),
        activity.resources.getResourceEntryName(nav.currentDestination!!.id))

    private fun alertButton(id: Int): Button {
        val host: Fragment = activity.supportFragmentManager.findFragmentById(R.id.launch_nav_host_fragment)!!
        // The screens show dialogs through the nav host's child fragment manager, so the newest
        // AlertDialogFragment there is the one on display. This throws if no dialog is shown.
        return host.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().last().requireView().findViewById(id)
    }

    /**
     * Facebook login leads to the privacy screen, and agreeing asks for confirmation in a dialog.
     */
    private fun signInWithFacebookAndAgree() {
        click(ViewIds.facebookLoginButton)
        at(R.id.privacyFragment)
        click(ViewIds.agreeButton)
        alertButton(ViewIds.positiveButton).performClick()
        idle()
    }

    @Test
    fun startsSignedOutOnLogin() {
        at(R.id.loginFragment)
        assertNull(AuthService.currentUser)
        // The phone button being shown confirms the signed-out screen.
        assertTrue(view<Button>(ViewIds.phoneLoginButton).isShown)
    }

    @Test
    fun phoneNumberAndCodeSignIn() {
        click(ViewIds.phoneLoginButton)
        at(R.id.phoneEntryFragment)
        // The continue button stays disabled while the field is empty.
        assertFalse(view<Button>(ViewIds.continueButton).isEnabled)
        view<EditText>(ViewIds.phoneEntryField).setText("555 123 4567")
        click(ViewIds.continueButton)

        at(R.id.codeEntryFragment)
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // The stored number is the country-code button's text followed by the typed text, spaces
        // included.
        assertEquals("+1555 123 4567", prefs.getString("phoneNumber", null))
        // Six digits start sign-in with no button press.
        view<CodeEntryEditText>(ViewIds.codeEntryField).setText("123456")
        idle()

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        // Success removes the stored verification id.
        assertNull(prefs.getString("verificationID", null))
        // A phone sign-in leads to the privacy screen next.
        at(R.id.privacyFragment)
    }

    @Test
    fun wrongCodeStaysSignedOut() {
        click(ViewIds.phoneLoginButton)
        view<EditText>(ViewIds.phoneEntryField).setText("5551234567")
        click(ViewIds.continueButton)
        view<CodeEntryEditText>(ViewIds.codeEntryField).setText("000000")
        idle()

        // A wrong code leaves the user signed out, keeps the code screen, and shows the error
        // dialog.
        assertNull(FirebaseAuth.getInstance().currentUser)
        at(R.id.codeEntryFragment)
        assertTrue(alertButton(ViewIds.positiveButton).isShown)
    }

    @Test
    fun declinePrivacyLogsOut() {
        click(ViewIds.facebookLoginButton)
        click(ViewIds.disagreeButton)
        // The destructive button confirms the disagreement, which signs the user out.
        alertButton(ViewIds.destructiveButton).performClick()
        idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        at(R.id.loginFragment)
    }

    @Test
    fun newUserSetsUpProfile() {
        signInWithFacebookAndAgree()
        // Agreeing stores privacyAccepted on the user.
        assertNotNull(readDatabase("users/$uid/privacyAccepted"))

        at(R.id.nameEntryFragment)
        val name = view<EditText>(ViewIds.nameEntryField)
        assertFalse(view<Button>(ViewIds.continueButton).isEnabled)
        name.setText("Ann")
        // The continue button turns on as soon as the name field has text.
        assertTrue(view<Button>(ViewIds.continueButton).isEnabled)
        click(ViewIds.continueButton)
        assertEquals("Ann", readDatabase("users/$uid/name"))

        at(R.id.DOBEntryFragment)
        // DatePicker months start at 0, so 6 is July.
        view<DatePicker>(ViewIds.dobDatePicker).updateDate(1990, 6, 14)
        click(ViewIds.continueButton)
        assertNotNull(readDatabase("users/$uid/filters/birthdate"))

        at(R.id.genderEntryFragment)
        // The continue button stays disabled until a gender is chosen.
        assertFalse(view<Button>(ViewIds.continueButton).isEnabled)
        click(ViewIds.femaleButton)
        click(ViewIds.continueButton)
        assertEquals(Gender.female.rawValue, readDatabase("users/$uid/filters/gender"))

        at(R.id.interestedInEntryFragment)
        click(ViewIds.menButton)
        click(ViewIds.continueButton)
        assertEquals(Gender.male.rawValue, readDatabase("users/$uid/filters/interestedIn"))

        at(R.id.pictureEntryFragment)
        click(ViewIds.selectPictureButton)
        // Finishes the picture pick that the button started.
        pickPicture(activity)

        assertEquals(1, (readDatabase("users/$uid/images") as List<*>).size)
        // After the upload, the activity swaps to the matching graph.
        assertEquals(R.id.matching_graph, nav.graph.id)
    }

    @Test
    fun underMinimumAgeDeletesAccount() {
        signInWithFacebookAndAgree()
        // Captured now because the uid getter throws once the account is gone.
        val uid = uid
        view<EditText>(ViewIds.nameEntryField).setText("Kid")
        click(ViewIds.continueButton)
        val tenYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        // January 1, ten years back, is under the minimum age.
        view<DatePicker>(ViewIds.dobDatePicker).updateDate(tenYearsAgo.get(Calendar.YEAR), 0, 1)
        click(ViewIds.continueButton)

        // The app stays on the date screen and shows a dialog; confirming it deletes the account.
        at(R.id.DOBEntryFragment)
        alertButton(ViewIds.positiveButton).performClick()
        idle()

        // The user's record, the sign-in and the screen are all reset.
        assertNull(readDatabase("users/$uid"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        at(R.id.loginFragment)
    }

    @Test
    fun backOnNameEntrySignsOut() {
        signInWithFacebookAndAgree()
        at(R.id.nameEntryFragment)
        // Back on name entry signs the user out instead of returning to the privacy screen.
        activity.onBackPressed()
        idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        at(R.id.loginFragment)
    }

    @Test
    fun termsAndPrivacyOpenTheWebViewAndBackReturns() {
        // Each button is paired with the string resource for the address it should load.
        for ((button, url) in listOf(ViewIds.termsButton to R.string.TERMS_URL, ViewIds.privacyButton to R.string.PRIVACY_URL)) {
            click(button)
            at(R.id.webViewFragment)
            // Robolectric's shadow records the last address the WebView was asked to load.
            assertEquals(activity.getString(url), shadowOf(view<WebView>(ViewIds.webView)).lastLoadedUrl)
            activity.onBackPressed()
            idle()
            // Back returns to login each time, so the next button can be tapped from the same
            // screen.
            at(R.id.loginFragment)
        }
    }
}

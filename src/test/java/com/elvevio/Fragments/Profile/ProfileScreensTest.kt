/*
 * Walks profile screens through LaunchActivity: viewing and editing Max's own profile, his photos
 * and gender, and opening alice's profile from a card, the grid or a chat. start signs Max in with
 * work, privacy and one image, seeds alice in the geo index and builds the activity to the home.
 * Helpers find views on the activity, in the latest Dialog (used for option sheets), or in the
 * last added fragment with a given tag, and click idles after each tap so navigation and database
 * writes settle. Tests then check view visibility and the nodes under users/$me and reports/alice.
 */
package com.elvevio.Fragments.Profile

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.elvevio.Activities.LaunchActivity
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.fragmentsOf
import com.elvevio.idle
import com.elvevio.pickAndCrop
import com.elvevio.placeInGeoIndex
import com.elvevio.profile
import com.elvevio.readDatabase
import com.elvevio.signInNewUser
import com.elvevio.signOutUnpaid
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerFunctions
import com.yalantis.library.Koloda
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A user's profile, reporting it, and editing one's own, through LaunchActivity's real screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    private lateinit var controller: ActivityController<LaunchActivity>
    private lateinit var me: String
    private val activity get() = controller.get()
    private val db = FirebaseDatabase.getInstance()
    private val here = GeoLocation(52.5201, 13.4051)

    @Before
    fun start() {
        me = signInNewUser(here)
        // Max starts with exactly one image, so adding a photo brings the list to two entries.
        db.getReference("users/$me").setValue(profile("Max", 1, 2, 30, here) +
            mapOf("work" to "Baker", "privacyAccepted" to 1L, "images" to listOf("user_profile_images/max/a")))
        db.getReference("users/alice").setValue(profile("Alice", 2, 1, 28, here) + mapOf("work" to "Baker"))
        // alice is the only user in the index, so she is the only card and the first grid cell.
        placeInGeoIndex("f_m", "alice", GeoLocation(52.5301, 13.4151))
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
    }

    @After
    fun stop() {
        signOutUnpaid()
        controller.pause().stop().destroy()
    }

    /**
     * The !! fails the test if the NavController has no current destination.
     */
    private fun at(id: Int) = assertEquals(id, Navigation.findNavController(activity, R.id.launch_nav_host_fragment).currentDestination!!.id)
    private fun click(v: View) { v.performClick(); idle() }
    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    private fun <T : View> sheet(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)
    /**
     * Picks the last added fragment with the tag, so after repeated reports the newest dialog is
     * used; requireView throws if it has no view.
     */
    private fun <T : View> dialogView(tag: String, id: Int): T =
        fragmentsOf(activity).last { it.tag == tag && it.isAdded }.requireView().findViewById(id)

    private fun openOwnProfile() {
        click(find(ViewIds.homeProfileImageView))
        at(R.id.profileFragment)
    }

    private fun openEditProfile() {
        openOwnProfile()
        click(find(ViewIds.editProfileButton))
        at(R.id.editProfileFragment)
    }

    /**
     * The images node is read back as a list, and each entry is turned into its storage path
     * string.
     */
    private fun images() = (readDatabase("users/$me/images") as List<*>).map { it.toString() }

    @Test
    fun ownProfileShowsEditAndEditedFieldsSaveOnLeaving() {
        openOwnProfile()
        assertEquals("Max 30", find<TextView>(ViewIds.nameLabel).text.toString())
        assertEquals(View.VISIBLE, find<View>(ViewIds.editProfileButton).visibility)
        // On Max's own profile the chat and like buttons are hidden and edit shows.
        assertEquals(View.GONE, find<View>(ViewIds.chatButton).visibility)
        assertEquals(View.GONE, find<View>(ViewIds.profileLikeButton).visibility)

        click(find(ViewIds.editProfileButton))
        find<EditText>(ViewIds.aboutMeTextField).setText("Loves dogs")
        // Typing "Loves dogs" (10 characters) drops the counter to 490, as in 500 - 10.
        assertEquals("490", find<TextView>(ViewIds.characterCountLabel).text.toString())
        find<EditText>(ViewIds.workTextField).setText("Pilot")
        find<EditText>(ViewIds.schoolTextField).setText("TU Berlin")
        val toolbar = find<Toolbar>(ViewIds.toolbar)
        // The first ImageButton in the toolbar is the one tapped to leave; the typed fields are
        // saved when the screen is left.
        click((0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton })
        at(R.id.profileFragment)
        assertEquals("Loves dogs", readDatabase("users/$me/about"))
        assertEquals("Pilot", readDatabase("users/$me/work"))
        assertEquals("TU Berlin", readDatabase("users/$me/school"))
        // Closing Max's profile returns to rootFragment.
        click(find(ViewIds.closeButton))
        at(R.id.rootFragment)
    }

    @Test
    fun photosAreAddedMadeMainReplacedAndDeleted() {
        openEditProfile()
        // Slot 2 is empty, so tapping it goes straight to the picker and the upload is appended as
        // the second image.
        click(find(ViewIds.imageEditButton2))
        pickAndCrop(activity)
        val added = images()
        assertEquals(2, added.size)
        assertTrue(added[1].startsWith("user_profile_images/$me/"))
        assertTrue(find<View>(ViewIds.imageEditButton2).isSelected)

        click(find(ViewIds.imageEditButton2))
        // On a filled slot the tap opens the option sheet; make-main swaps the two entries.
        click(sheet<Button>(ViewIds.imageRemovalMakeMainButton))
        assertEquals(listOf(added[1], added[0]), images())

        click(find(ViewIds.imageEditButton2))
        // Slot 2 now holds added[0]; replacing it uploads a new path while slot 1 keeps added[1].
        click(sheet<Button>(ViewIds.imageRemovalReplaceButton))
        pickAndCrop(activity)
        val replaced = images()
        assertEquals(added[1], replaced[0])
        assertTrue(replaced[1] != added[0] && replaced[1].startsWith("user_profile_images/$me/"))

        click(find(ViewIds.imageEditButton1))
        // Deleting slot 1 removes added[1], leaving only replaced[1], and slot 2 is no longer
        // selected.
        click(sheet<Button>(ViewIds.imageRemovalDeleteButton))
        assertEquals(listOf(replaced[1]), images())
        assertTrue(!find<View>(ViewIds.imageEditButton2).isSelected)
    }

    @Test
    fun choosingAGenderSavesAndTicksItKeepingTheTypedFields() {
        openEditProfile()
        find<EditText>(ViewIds.aboutMeTextField).setText("Loves dogs")
        click(find(ViewIds.genderButton))
        at(R.id.genderSelectFragment)
        click(find(ViewIds.femaleButton))
        // The female choice is stored as 2 under filters/gender.
        assertEquals(2L, readDatabase("users/$me/filters/gender"))
        assertEquals(View.VISIBLE, find<View>(ViewIds.femaleButtonTick).visibility)
        assertEquals(View.GONE, find<View>(ViewIds.maleButtonTick).visibility)
        Navigation.findNavController(activity, R.id.launch_nav_host_fragment).navigateUp()
        idle()
        // Going back to the edit screen keeps the about text typed before the gender screen
        // opened.
        assertEquals("Loves dogs", find<EditText>(ViewIds.aboutMeTextField).text.toString())
    }

    @Test
    fun aCardsProfileShowsTheUserAndItsLikeSwipesThem() {
        val cards = find<Koloda>(ViewIds.cardHolder)
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart with no move make a tap, which opens the
        // card's profile as a fragment tagged ProfileFragment.
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300f, 300f, 0))
        idle()
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        assertEquals("Baker", dialogView<TextView>("ProfileFragment", ViewIds.workLabel).text.toString())
        assertEquals(View.VISIBLE, dialogView<View>("ProfileFragment", ViewIds.distanceLabel).visibility)
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.editProfileButton).visibility)
        click(dialogView("ProfileFragment", ViewIds.profileLikeButton))
        // The like button on a card's profile records a like on alice.
        assertEquals("like", readDatabase("user_swipes/$me/alice/type"))
    }

    @Test
    fun aGridProfileIsReportedWithAReasonAndWithText() {
        click(find(ViewIds.gridSwitch))
        click(find<RecyclerView>(ViewIds.recyclerView).getChildAt(0))
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        // A profile opened from the grid has its like button hidden.
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.profileLikeButton).visibility)

        click(dialogView("ProfileFragment", ViewIds.optionsButton))
        click(sheet<Button>(ViewIds.reportButton))
        click(dialogView("ReportDialogFragment", ViewIds.spamButton))
        val reports = readDatabase("reports/alice") as Map<*, *>
        // This is the first report on alice, so single() finds one entry, whose reason is Spam.
        assertEquals("Spam", (reports.values.single() as Map<*, *>)["reason"])
        click(dialogView<Button>("ReportedAlertDialogFragment", ViewIds.positiveButton))

        click(dialogView("ProfileFragment", ViewIds.optionsButton))
        click(sheet<Button>(ViewIds.reportButton))
        click(dialogView("ReportDialogFragment", ViewIds.somethingElseButton))
        dialogView<EditText>("ReportAddInfoDialogFragment", ViewIds.reportInfo).setText("Fake photos")
        click(dialogView("ReportAddInfoDialogFragment", ViewIds.sendReportButton))
        // Two reports now exist, so the notes of all of them are searched for the typed text.
        val notes = (readDatabase("reports/alice") as Map<*, *>).values.map { (it as Map<*, *>)["notes"] }
        assertTrue("Fake photos" in notes)
        click(dialogView<Button>("ReportedAlertDialogFragment", ViewIds.positiveButton))
        // Both report dialogs are gone once the confirmation is accepted.
        assertTrue(fragmentsOf(activity).none { it is ReportDialogFragment || it is AddInfoReportDialogFragment })
        click(dialogView("ProfileFragment", ViewIds.closeButton))
        assertTrue(fragmentsOf(activity).none { it is ProfileFragment })
    }

    @Test
    fun aGridProfilesChatButtonOpensTheChatWhosePictureShowsTheOpponent() {
        // The existing chat is what makes the grid profile's chat button visible.
        ServerFunctions.createChat(me, "alice")
        click(find(ViewIds.gridSwitch))
        click(find<RecyclerView>(ViewIds.recyclerView).getChildAt(0))
        assertEquals(View.VISIBLE, dialogView<View>("ProfileFragment", ViewIds.chatButton).visibility)
        click(dialogView("ProfileFragment", ViewIds.chatButton))
        at(R.id.chatFragment)

        click(find(ViewIds.profileImageView))
        // The chat's profile picture opens alice's profile, not Max's.
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        // A profile opened from a chat hides both the chat and pass buttons.
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.chatButton).visibility)
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.profilePassButton).visibility)
    }
}

package com.elvevio.Fragments.Profile

import android.app.Activity
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.elvevio.readDatabase
import com.google.firebase.auth.FirebaseAuth
import com.yalantis.library.Koloda
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import c.b.a.d_2
import c.b.a.e_2
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.elvevio.Activities.LaunchActivity
import com.elvevio.R
import com.elvevio.ViewIds
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.InMemoryStore
import com.google.firebase.database.ServerFunctions
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** A user's profile, reporting it, and editing one's own, through LaunchActivity's real screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    private lateinit var controller: ActivityController<LaunchActivity>
    private lateinit var me: String
    private val activity get() = controller.get()
    private val db = FirebaseDatabase.getInstance()
    private val here = e_2(52.5201, 13.4051)

    @Before
    fun start() {
        InMemoryStore.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        LocationService.currentLocation = LabelledLocation("Here", here.latitude, here.longitude)
        val token = "profile-${System.nanoTime()}"
        AuthService.addAuthListener()
        AuthService.loginWithFB(token) {}
        idle()
        me = FirebaseAuth.getInstance().currentUser!!.uid
        db.getReference("users/$me").setValue(profile("Max", 1, 2, 30) + mapOf("privacyAccepted" to 1L, "images" to listOf("user_profile_images/max/a")))
        db.getReference("users/alice").setValue(profile("Alice", 2, 1, 28))
        d_2(db.getReference("geo/f_m")).f("alice", e_2(52.5301, 13.4151), object : d_2.c_2 {
            override fun onComplete(key: String?, error: DatabaseError?) {}
        })
        AuthService.logout()
        idle()
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        AuthService.loginWithFB(token) {}
        idle()
    }

    @After
    fun stop() {
        AuthService.logout()
        idle()
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    private fun at(id: Int) = assertEquals(id, Navigation.findNavController(activity, R.id.launch_nav_host_fragment).currentDestination!!.id)
    private fun click(v: View) { v.performClick(); idle() }
    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    private fun <T : View> sheet(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
    private fun <T : View> dialogView(tag: String, id: Int): T =
        fragments(activity.supportFragmentManager).last { it.tag == tag && it.isAdded }.requireView().findViewById(id)

    private fun read(path: String) = readDatabase(path)

    private fun profile(name: String, gender: Int, interestedIn: Int, age: Int) = mapOf(
        "name" to name, "images" to listOf("user_profile_images/$name/1"), "work" to "Baker", "lat" to here.latitude, "lon" to here.longitude,
        "filters" to mapOf("gender" to gender, "interestedIn" to interestedIn, "minAge" to 18, "maxAge" to 60,
            "birthdate" to (System.currentTimeMillis() / 1000 - age * 366L * 86400)))

    private fun openOwnProfile() {
        click(find(ViewIds.homeProfileImageView))
        at(R.id.profileFragment)
    }

    private fun openEditProfile() {
        openOwnProfile()
        click(find(ViewIds.editProfileButton))
        at(R.id.editProfileFragment)
    }

    private fun images() = (read("users/$me/images") as List<*>).map { it.toString() }

    /** Picks an image in the system chooser, crops it on the crop screen and hands the result back. */
    private fun pickAndCrop() {
        val app = shadowOf(activity)
        val chooser = app.nextStartedActivityForResult
        val file = File(activity.cacheDir, "picked${System.nanoTime()}.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        val crop = app.nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        click(cropper.cropButton)
        app.receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        idle()
    }

    @Test
    fun ownProfileShowsEditAndEditedFieldsSaveOnLeaving() {
        openOwnProfile()
        assertEquals("Max 30", find<TextView>(ViewIds.nameLabel).text.toString())
        assertEquals(View.VISIBLE, find<View>(ViewIds.editProfileButton).visibility)
        assertEquals(View.GONE, find<View>(ViewIds.chatButton).visibility)
        assertEquals(View.GONE, find<View>(ViewIds.profileLikeButton).visibility)

        click(find(ViewIds.editProfileButton))
        find<EditText>(ViewIds.aboutMeTextField).setText("Loves dogs")
        assertEquals("490", find<TextView>(ViewIds.characterCountLabel).text.toString())
        find<EditText>(ViewIds.workTextField).setText("Pilot")
        find<EditText>(ViewIds.schoolTextField).setText("TU Berlin")
        val toolbar = find<Toolbar>(ViewIds.toolbar)
        click((0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton })
        at(R.id.profileFragment)
        assertEquals("Loves dogs", read("users/$me/about"))
        assertEquals("Pilot", read("users/$me/work"))
        assertEquals("TU Berlin", read("users/$me/school"))
    }

    @Test
    fun photosAreAddedMadeMainReplacedAndDeleted() {
        openEditProfile()
        click(find(ViewIds.imageEditButton2))
        pickAndCrop()
        val added = images()
        assertEquals(2, added.size)
        assertTrue(added[1].startsWith("user_profile_images/$me/"))
        assertTrue(find<View>(ViewIds.imageEditButton2).isSelected)

        click(find(ViewIds.imageEditButton2))
        click(sheet<Button>(ViewIds.imageRemovalMakeMainButton))
        assertEquals(listOf(added[1], added[0]), images())

        click(find(ViewIds.imageEditButton2))
        click(sheet<Button>(ViewIds.imageRemovalReplaceButton))
        pickAndCrop()
        val replaced = images()
        assertEquals(added[1], replaced[0])
        assertTrue(replaced[1] != added[0] && replaced[1].startsWith("user_profile_images/$me/"))

        click(find(ViewIds.imageEditButton1))
        click(sheet<Button>(ViewIds.imageRemovalDeleteButton))
        assertEquals(listOf(replaced[1]), images())
        assertTrue(!find<View>(ViewIds.imageEditButton2).isSelected)
    }

    @Test
    fun choosingAGenderSavesAndTicksIt() {
        openEditProfile()
        click(find(ViewIds.genderButton))
        at(R.id.genderSelectFragment)
        click(find(ViewIds.femaleButton))
        assertEquals(2L, read("users/$me/filters/gender"))
        assertEquals(View.VISIBLE, find<View>(ViewIds.femaleButtonTick).visibility)
        assertEquals(View.GONE, find<View>(ViewIds.maleButtonTick).visibility)
    }

    @Test
    fun aCardsProfileShowsTheUserAndItsLikeSwipesThem() {
        val cards = find<Koloda>(ViewIds.cardHolder)
        val t = SystemClock.uptimeMillis()
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300f, 300f, 0))
        idle()
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        assertEquals("Baker", dialogView<TextView>("ProfileFragment", ViewIds.workLabel).text.toString())
        assertEquals(View.VISIBLE, dialogView<View>("ProfileFragment", ViewIds.distanceLabel).visibility)
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.editProfileButton).visibility)
        click(dialogView("ProfileFragment", ViewIds.profileLikeButton))
        assertEquals("like", read("user_swipes/$me/alice/type"))
    }

    @Test
    fun aGridProfileIsReportedWithAReasonAndWithText() {
        click(find(ViewIds.gridSwitch))
        click(find<RecyclerView>(ViewIds.recyclerView).getChildAt(0))
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.profileLikeButton).visibility)

        click(dialogView("ProfileFragment", ViewIds.optionsButton))
        click(sheet<Button>(ViewIds.reportButton))
        click(dialogView("ReportDialogFragment", ViewIds.spamButton))
        val reports = read("reports/alice") as Map<*, *>
        assertEquals("Spam", (reports.values.single() as Map<*, *>)["reason"])
        click(dialogView<Button>("ReportedAlertDialogFragment", ViewIds.positiveButton))

        click(dialogView("ProfileFragment", ViewIds.optionsButton))
        click(sheet<Button>(ViewIds.reportButton))
        click(dialogView("ReportDialogFragment", ViewIds.somethingElseButton))
        dialogView<EditText>("ReportAddInfoDialogFragment", ViewIds.reportInfo).setText("Fake photos")
        click(dialogView("ReportAddInfoDialogFragment", ViewIds.sendReportButton))
        val notes = (read("reports/alice") as Map<*, *>).values.map { (it as Map<*, *>)["notes"] }
        assertTrue("Fake photos" in notes)
        click(dialogView<Button>("ReportedAlertDialogFragment", ViewIds.positiveButton))
        assertTrue(fragments(activity.supportFragmentManager).none { it is ReportDialogFragment || it is AddInfoReportDialogFragment })
    }

    @Test
    fun aGridProfilesChatButtonOpensTheChatWhosePictureShowsTheOpponent() {
        ServerFunctions.createChat(me, "alice")
        click(find(ViewIds.gridSwitch))
        click(find<RecyclerView>(ViewIds.recyclerView).getChildAt(0))
        assertEquals(View.VISIBLE, dialogView<View>("ProfileFragment", ViewIds.chatButton).visibility)
        click(dialogView("ProfileFragment", ViewIds.chatButton))
        at(R.id.chatFragment)

        click(find(ViewIds.profileImageView))
        assertEquals("Alice 28", dialogView<TextView>("ProfileFragment", ViewIds.nameLabel).text.toString())
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.chatButton).visibility)
        assertEquals(View.GONE, dialogView<View>("ProfileFragment", ViewIds.profilePassButton).visibility)
    }
}

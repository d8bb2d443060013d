package com.elvevio

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.android.billingclient.api.BillingClient
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.InMemoryStore
import com.google.firebase.database.ValueEventListener
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Date

// Steps the tests share: the backend replacement's state, signing in, users and their places, screens.

/** Runs what the main looper has due in the next two seconds. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** The value at [path] of the backend replacement, read once the way the app's listeners read it. */
fun readDatabase(path: String): Any? {
    // The listener is called on the main looper. If it hasn't run within idle(), or the path holds
    // nothing, the result is null.
    var value: Any? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        // A cancelled read leaves the result null.
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

/**
 * Signs a new Facebook user in on an empty backend and a clean service state, before any screen listens
 * (LaunchActivity then finds the user signed in), with the location permission granted and the device at
 * [here]; returns the user's uid.
 */
fun signInNewUser(here: GeoLocation): String {
    // The order matters. The backend is emptied first, then the previous test's auth listener and
    // user state are dropped, so nothing left over reacts to the new login.
    InMemoryStore.reset()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
    LocationService.currentLocation = LabelledLocation("Here", here.latitude, here.longitude)
    AuthService.removeAuthListener()
    UserService.resetService()
    // nanoTime makes every call a different Facebook user, so no test reuses another test's
    // record.
    AuthService.loginWithFB("user-${System.nanoTime()}") {}
    idle()
    // Throws if the login hasn't finished within idle().
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** Signs the user out and forgets any purchase a test recorded, so the next test starts unpaid. */
fun signOutUnpaid() {
    AuthService.logout()
    idle()
    // An expiry at the epoch makes any check against the current time find the subscription
    // expired.
    StoreService.subscriptionExpiration = Date(0)
    BillingClient.owned.clear()
}

/** A user's record under users/: [age] years old, one picture, looking for ages 18 to 60, living at [at]. */
fun profile(name: String, gender: Int, interestedIn: Int, age: Int, at: GeoLocation? = null): Map<String, Any> = mapOf(
    "name" to name, "images" to listOf("user_profile_images/$name/1"),
    "filters" to mapOf("gender" to gender, "interestedIn" to interestedIn, "minAge" to 18, "maxAge" to 60,
        "birthdate" to (System.currentTimeMillis() / 1000 - age * 366L * 86400))) +
    (at?.let { mapOf("lat" to it.latitude, "lon" to it.longitude) } ?: emptyMap())

/** Puts [uid] at [at] in the location index geo/[node] ("f_m": women looking for men), as LocationService does. */
fun placeInGeoIndex(node: String, uid: String, at: GeoLocation) =
    GeoFire(FirebaseDatabase.getInstance().getReference("geo/$node")).setLocation(uid, at, object : GeoFire.CompletionListener {
        // Completion and any error are ignored.
        override fun onComplete(key: String?, error: DatabaseError?) {}
    })

/** Every fragment of [activity], the nested ones (each screen of the nav host and its dialogs) after their parent. */
fun fragmentsOf(activity: FragmentActivity): List<Fragment> {
    // Depth first: each fragment comes before its children.
    fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
    return activity.supportFragmentManager.fragments.flatMap { all(it) }
}

/** Picks a new picture in the image chooser that [activity] started. */
fun pickPicture(activity: Activity) {
    val shadow = shadowOf(activity)
    // Throws if the activity started nothing for a result.
    val chooser = shadow.nextStartedActivityForResult.intent
    val file = File(activity.cacheDir, "picked${System.nanoTime()}.png")
    // A 40x30 PNG under a fresh name, so each pick is a new file.
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Delivered as the chooser's result, as if the user had chosen the file.
    shadow.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    idle()
}

/** Picks a new picture in the image chooser that [activity] started, crops it on the crop screen and hands the result back. */
fun pickAndCrop(activity: Activity) {
    pickPicture(activity)
    val shadow = shadowOf(activity)
    // Picking the picture makes the app start the crop screen, so that screen is the next activity
    // started for a result.
    val crop = shadow.nextStartedActivityForResult.intent
    val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
    cropper.cropButton.performClick()
    idle()
    // The crop screen's result code and intent are handed back for the crop request, as Android
    // would do when the screen finishes.
    shadow.receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    idle()
}

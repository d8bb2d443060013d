/*
 * Keeps an in-memory copy of one record under "users/<uid>" in Firebase Realtime Database in step
 * with the server. Data comes in through loadUser, loadUserFilterParamsOnly or the live listener
 * from addUserListener, and each of these hands the snapshot map to updateWithObject. Property
 * setters write a changed value back to the database only when this object is the signed-in user
 * and isUpdating is false, so applying server data never echoes it back. Like and superlike
 * counters enforce limits by moving a "limit lifted" date into the future. userObjectAsMap turns
 * the profile back into a map for the JSON cache in shared preferences.
 */
package com.alvovia.dropletsdk.Model

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Subclasses can extend loading through customUpdateWithObject, caching through userObjectAsMap,
 * and the matching and like rules through the other open methods.
 */
open class User(val uid : String) {
    var name : String? = null
        set(value) {
            // The isUpdating guard stops values just read from the database from being written
            // straight back; on other users' objects a change is only kept locally.
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/name").setValue(value)
            }
            field = value
        }

    /**
     * Worked out from birthdate on every read, so it is null whenever birthdate is null.
     */
    var age : Int? = null
        get() {
            val birthdate = this.birthdate ?: return null

            val dob = Calendar.getInstance()
            dob.time = birthdate
            val today = Calendar.getInstance()
            // Example: born on day 200 of 1990, read on day 150 of 2024, gives 34 - 1 = 33.
            val years = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
            // One year less if the birthday has not been reached yet this year
            return if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) years - 1 else years
        }

    var gender : Long? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/filters/gender").setValue(value)
                // Unlike minAge and maxAge, a gender or interestedIn change also calls
                // LocationService.updateUserGeoNodes.
                LocationService.updateUserGeoNodes()
            }
            field = value
        }

    var interestedIn : Long? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/filters/interestedIn").setValue(value)
                LocationService.updateUserGeoNodes()
            }
            field = value
        }

    /**
     * The defaults 18 and 60 match the fallbacks updateWithObject uses when the server has no
     * value.
     */
    var minAge : Long = 18
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/filters/minAge").setValue(value)
            }
            field = value
        }

    var maxAge : Long = 60
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/filters/maxAge").setValue(value)
            }
            field = value
        }

    /**
     * Kept in memory in milliseconds but stored in seconds, so sub-second precision is dropped;
     * updateWithObject multiplies by 1000 when reading it back.
     */
    var birthdate : Date? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                // Stored in seconds
                FirebaseDatabase.getInstance().getReference("users/$uid/filters/birthdate")
                    .setValue(value?.let { it.time / 1000 })
            }
            field = value
        }

    var work : String? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/work").setValue(value)
            }
            field = value
        }

    var school : String? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/school").setValue(value)
            }
            field = value
        }

    var about : String? = null
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/about").setValue(value)
            }
            field = value
        }

    var images: List<String> = listOf()
        set(value) {
            // The first image counts as the profile image; the broadcast is not gated by
            // isUpdating, so images changed by the server also send it.
            if (field.firstOrNull() != value.firstOrNull() && isCurrentUser()) {
                LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext())
                    .sendBroadcast(Intent(DropletConstants.userProfileImageUpdatedBroadcast))
            }
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/images").setValue(value)
            }
            field = value
        }

    var location : GeoLocation? = null
        set(value) {
            // Latitude and longitude are compared one by one; setting null writes null to both lat
            // and lon.
            if ((field?.latitude != value?.latitude || field?.longitude != value?.longitude)
                && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/lat").setValue(value?.latitude)
                FirebaseDatabase.getInstance().getReference("users/$uid/lon").setValue(value?.longitude)
            }
            field = value
        }

    // Limits
    private var likeCount : Long = 0
        set(value) {
            // Changed only through incrementLikeCount or updateWithObject, because the property is
            // private.
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/like_count").setValue(value)
            }
            field = value
        }

    /**
     * Epoch 0 lies in the past, so isAllowedToLike is true until a limit is hit; unlike birthdate,
     * this is stored in milliseconds.
     */
    var likeLimitLifted : Date = Date(0) // We assign the earliest possible date for when like limit was lifted
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/like_limit_lifted").setValue(value.time)
            }
            field = value
        }

    private var superLikeCount : Long = 0
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/superlike_count").setValue(value)
            }
            field = value
        }

    var superLikeLimitLifted : Date = Date(0) // We assign the earliest possible date for when superlike limit was lifted
        set(value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                FirebaseDatabase.getInstance().getReference("users/$uid/superlike_limit_lifted").setValue(value.time)
            }
            field = value
        }

    /**
     * Set only from server data; updateLastSignin writes the server timestamp that fills it.
     */
    var lastSignIn : Date = Date(0)
        private set
    var manualBoostedDate : Date? = null

    /**
     * Called after each live snapshot from addUserListener has been applied.
     */
    var listener : UserListener? = null
    var isUpdating : Boolean = false

    /**
     * Holds each live listener by its reference so removeListeners can detach them all.
     */
    var valueListeners : HashMap<DatabaseReference, ValueEventListener> = HashMap()
    /**
     * Set only by a successful loadUser, even when the record does not exist.
     */
    var initialLoadComplete = false
    var isSuperlike = false

    fun addUserListener(onInitialLoad: (() -> Unit)?, onUpdate: (() -> Unit)?) {
        // Local to this call, so each call to addUserListener tracks its own first snapshot.
        var initialLoaded = false

        val ref = FirebaseDatabase.getInstance().getReference("users/$uid")

        val valueListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(snapshot: DataSnapshot) {
                val data = snapshot.getValue(false)

                // The first snapshot is skipped so that a record missing on first load does not
                // log out; only a record that disappears later logs the signed-in user out.
                if(!snapshot.exists() && initialLoaded && isCurrentUser()) {
                    // Logout if user has been deleted
                    AuthService.logout(null)
                    return
                }

                // A missing or non-map snapshot leaves every field unchanged, though onInitialLoad
                // and onUpdate still run.
                if (data is Map<*, *>) {
                    updateWithObject(data)
                }

                if(!initialLoaded) {
                    onInitialLoad?.invoke()
                    initialLoaded = true
                }

                // Runs on every snapshot, including the first, after onInitialLoad.
                onUpdate?.invoke()

                listener?.userUpdated()
            }
        }

        // Stays attached until removeListeners runs.
        ref.addValueEventListener(valueListener)
        valueListeners.put(ref, valueListener)
    }

    fun incrementLikeCount() {
        // A negative limit turns counting off entirely.
        if (isCurrentUser() && Configuration.likeLimit() >= 0) {
            // With a limit of 10, counts 0 to 8 just go up; the like seen at count 9 resets to 0
            // and locks likes until now plus the wait time (in milliseconds). A limit of 0 locks
            // on every like.
            if (likeCount >= Configuration.likeLimit() - 1) {
                likeCount = 0
                likeLimitLifted = Date(Date().time + Configuration.likeLimitWaitTime)
            } else {
                likeCount += 1
            }
        }
    }

    fun incrementSuperLikeCount() {
        if (isCurrentUser() && Configuration.superLikeLimit() >= 0) {
            // Same scheme as likes: a superlike seen at count superLikeLimit - 1 resets the count
            // and sets the lock date.
            if (superLikeCount >= Configuration.superLikeLimit() - 1) {
                superLikeCount = 0
                superLikeLimitLifted = Date(Date().time + Configuration.superLikeLimitWaitTime)
            } else {
                superLikeCount += 1
            }
        }
    }

    /**
     * Counting never checks this, so callers must ask it before liking.
     */
    open fun isAllowedToLike() : Boolean {
        // Check if user's current `like_limit_lifted` date < now. Default date is 1970
        return likeLimitLifted.before(Date())
    }

    open fun isAllowedToSuperLike() : Boolean {
        // Check if user's current `superlike_limit_lifted` date < now. Default date is 1970
        return superLikeLimitLifted.before(Date())
    }

    fun isCurrentUser() : Boolean {
        // False when nobody is signed in.
        return uid == AuthService.currentUser?.uid
    }

    /**
     * Needs known ages and genders on both sides, with Gender.from giving non-null; only this
     * user's age is checked, against the other user's inclusive minAge..maxAge, and each side must
     * be interested in the other's gender.
     */
    open fun isSuitableFor(user : User) : Boolean {

        val userAge = user.age
        val selfAge = age

        val userGender = Gender.from(user.gender)
        val userInterestedIn = Gender.from(user.interestedIn)

        val selfGender = Gender.from(gender)
        val selfInterestedIn = Gender.from(interestedIn)

        return (userAge != null && selfAge != null
                && userGender != null && userInterestedIn != null
                && selfGender != null && selfInterestedIn != null
                && (selfAge >= user.minAge && selfAge <= user.maxAge) // Check if self's age falls in user's range
                && (userInterestedIn.contains(selfGender)) // Check if user gender is the one user is interested in
                && (selfInterestedIn.contains(userGender))) // Check if user is interested in self's gender
    }

    /**
     * One-time read; completion runs on both success and cancellation, so callers cannot tell them
     * apart.
     */
    fun loadUser(completion: (() -> Unit)?) {

        FirebaseDatabase.getInstance().getReference("users/$uid")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    completion?.invoke()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    initialLoadComplete = true
                    val data = snapshot.getValue(false)
                    (data as? Map<*, *>)?.let {
                        updateWithObject(it)
                    }
                    completion?.invoke()
                }
            })
    }

    /**
     * Reads only the filters node and wraps it under "filters" so updateWithObject can parse it.
     */
    internal fun loadUserFilterParamsOnly(completion : (() -> Unit)?) {
        FirebaseDatabase.getInstance().getReference("users/$uid/filters")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    completion?.invoke()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    val data = snapshot.getValue(false)
                    (data as? Map<*, *>)?.let {
                        // The wrapped map holds nothing else, so name, work, school, about and the
                        // like counts fall back to null or 0 and images to empty; isUpdating keeps
                        // these from being written back.
                        updateWithObject(hashMapOf("filters" to data))
                    }
                    completion?.invoke()
                }
            })
    }

    internal fun storeCachedUser() {
        val gson = Gson()
        // Gson writes birthdate as a Date object, not as the seconds value stored in the database.
        val userStr = gson.toJson(userObjectAsMap())

        val sharedPref = DropletBaseApp.applicationContext().    getSharedPreferences(
            "DropletSharedPreferences", Context.MODE_PRIVATE)
        sharedPref?.edit()?.putString(uid, userStr)?.apply()
    }

    internal fun updateLastSignin() {
        // The server fills in its own time in milliseconds, which updateWithObject later reads
        // into lastSignIn.
        FirebaseDatabase.getInstance().getReference("users/$uid/last_sign_in")
            .setValue(ServerValue.TIMESTAMP)
    }

    /**
     * A key that is missing resets its field to null or the default, but birthdate, location, the
     * limit dates and lastSignIn keep their old values when absent or of another type.
     */
    internal fun updateWithObject(summary : Map<*, *>) {
        isUpdating = true

        (summary["filters"] as? Map<*, *>)?.let {
            val birthdateValue = it["birthdate"]
            // Whole numbers arrive from Firebase as Long, so other numeric types are ignored here.
            if (birthdateValue is Long) {
                birthdate = Date(birthdateValue * 1000)
            }

            gender = it["gender"] as? Long
            interestedIn = it["interestedIn"] as? Long
            minAge = it["minAge"] as? Long ?: 18
            maxAge = it["maxAge"] as? Long ?: 60
        }

        name = summary["name"] as? String
        work = summary["work"] as? String
        school = summary["school"] as? String
        images = summary["images"] as? List<String> ?: listOf()
        about = summary["about"] as? String

        // Both coordinates must be Double; a whole-number coordinate arrives as Long and is
        // skipped.
        if (summary["lat"] is Double && summary["lon"] is Double) {
            location = GeoLocation((summary["lat"] as Double), (summary["lon"] as Double))
        }

        // Update limits
        likeCount = summary["like_count"] as? Long ?: 0

        if (summary["like_limit_lifted"] is Long) {
            likeLimitLifted = Date(summary["like_limit_lifted"] as Long)
        }

        superLikeCount = summary["superlike_count"] as? Long ?: 0
        if (summary["superlike_limit_lifted"] is Long) {
            superLikeLimitLifted =
                Date(summary["superlike_limit_lifted"] as Long)
        }

        if (summary["last_sign_in"] is Long) {
            lastSignIn = Date((summary["last_sign_in"] as Long))
        }

        // Runs while isUpdating is still true, so subclass setters using the same guard do not
        // write back.
        customUpdateWithObject(summary)

        // Cleared last, so every setter above ran in read-only mode.
        isUpdating = false
    }

    open fun customUpdateWithObject(summary : Map<*, *>) {

    }

    /**
     * Null fields are left out, while filters and images are always present; minAge, maxAge,
     * location, limits and lastSignIn are not included.
     */
    open fun userObjectAsMap() : HashMap<String, Any> {
        val hashMap : HashMap<String, Any> = HashMap()

        name?.let {
            hashMap["name"] = it
        }

        val filterData : HashMap<String, Any> = HashMap()

        birthdate?.let {
            filterData["birthdate"] = it
        }

        gender?.let {
            filterData["gender"] = it
        }

        interestedIn?.let {
            filterData["interestedIn"] = it
        }

        hashMap["filters"] = filterData

        work?.let {
            hashMap["work"] = it
        }

        school?.let {
            hashMap["school"] = it
        }

        hashMap["images"] = images

        about?.let {
            hashMap["about"] = it
        }

        return hashMap
    }

    fun userSetupComplete() : Boolean {

        // minAge and maxAge are not checked because they always have defaults.
        return (!name.isNullOrEmpty() && birthdate != null && gender != null && interestedIn != null)
    }

    fun removeListeners() {
        // Only detaches listeners from addUserListener; one-time loads remove themselves.
        for((ref, listener) in valueListeners) {
            ref.removeEventListener(listener)
        }

        valueListeners.clear()
    }

}

/*
 * Keeps the user's settings in one process-wide object. Distance, saved locations, the active
 * location index, sounds and the hint flags live in the "UserSettings" shared preferences. showMe
 * and the two notification flags mirror the user_settings/<uid> node in Firebase Realtime
 * Database. On creation the local values load while hasInited is false, so their setters skip
 * saving; later assignments persist. loadRemoteSettings reads the remote node once, applies it,
 * broadcasts and only then sets remoteSettingsLoaded, after which remote-flag changes are written
 * back.
 */
package com.alvovia.dropletsdk.Services

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object UserSettings {

    /**
     * While false, local setters skip saving, and the showMe and notification setters ignore the
     * assignment entirely.
     */
    var hasInited: Boolean = false // Prevent saving values to preferences on init

    /**
     * Each local setter stores its value, then rewrites every local setting to preferences in one
     * edit, not just the one that changed.
     */
    var maxDistance: Int = 25

        set(value) {
            field = value
            saveToPreferences()
        }

    var locations: List<LabelledLocation> = emptyList()

        set(value) {
            field = value
            saveToPreferences()
        }

    var activeLocation: Int = -1

        set(value) {
            field = value
            saveToPreferences()
        }

    var inAppSounds: Boolean = true

        set(value) {
            field = value
            saveToPreferences()
        }

    /**
     * Initialised true here, but initializeDefaultValues loads the hint flags as false when no key
     * is stored, so a fresh install reads false.
     */
    var haveTappedPass = true

        set(value) {
            field = value
            saveToPreferences()
        }
    
    var haveSwipedPass = true

        set(value) {
            field = value
            saveToPreferences()
        }

    var haveTappedLike = true

        set(value) {
            field = value
            saveToPreferences()
        }

    var haveSwipedLike = true

        set(value) {
            field = value
            saveToPreferences()
        }

    var haveTappedSuperLike = true

        set(value) {
            field = value
            saveToPreferences()
        }

    var haveSwipedSuperLike = true

        set(value) {
            field = value
            saveToPreferences()
        }

    /// ----------
    /// REMOTE SETTINGS
    /// ----------

    init {
        // Kotlin runs initializers and init blocks in declaration order, so this call runs after
        // the settings above get their initial values but before showMe, the notification flags
        // and remoteSettingsLoaded get theirs, whose initializers then assign their fields
        // directly.
        initializeDefaultValues()
    }

    var showMe: Boolean = true

        set(value) {
            // Only a real change after initialisation does anything; otherwise the field keeps its
            // old value, e.g. assigning true when already true skips both the geo-node call and
            // the write.
            if (field != value && hasInited) {

                if (!value) {
                    LocationService.resetUserGeoNodes()
                } else {
                    LocationService.updateUserGeoNodes()
                }

                val user = AuthService.currentUser

                // applyRemoteSettings runs before remoteSettingsLoaded turns true, so values that
                // came from the server are not written back to it.
                if (remoteSettingsLoaded && user != null) {
                    FirebaseDatabase.getInstance().getReference("user_settings/${user.uid}/showMe").setValue(value)
                }

                field = value
            }
        }

    var matchNotifications: Boolean = true

        set(value) {

            // Unlike showMe, the field is updated even when no remote write happens, such as while
            // signed out.
            if(!hasInited) {
                return
            }

            val user = AuthService.currentUser
            if (field != value && remoteSettingsLoaded && user != null) {

                FirebaseDatabase.getInstance().getReference("user_settings/${user.uid}/matchNotifications").setValue(value)
            }

            field = value
        }

    var messageNotifications: Boolean = true

        set(value) {

            if(!hasInited) {
                return
            }

            val user = AuthService.currentUser
            if (field != value && remoteSettingsLoaded && user != null) {

                FirebaseDatabase.getInstance().getReference("user_settings/${user.uid}/messageNotifications").setValue(value)
            }

            field = value
        }

    /**
     * Gates every remote write; set true only after a completed remote read and reset by
     * resetUserSettings.
     */
    var remoteSettingsLoaded = false

    private fun saveToPreferences() {

        if(!(UserSettings.hasInited)) {
            return
        }

        // Set shared preferences
        val prefs = DropletBaseApp.applicationContext()
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()

        prefs.putInt("maxDistance", this.maxDistance)
        prefs.putInt("activeLocation", this.activeLocation)
        prefs.putBoolean("inAppSounds", this.inAppSounds)
        prefs.putBoolean("haveTappedPass", this.haveTappedPass)
        prefs.putBoolean("haveSwipedPass", this.haveSwipedPass)
        prefs.putBoolean("haveTappedLike", this.haveTappedLike)
        prefs.putBoolean("haveSwipedLike", this.haveSwipedLike)
        prefs.putBoolean("haveTappedSuperLike", this.haveTappedSuperLike)
        prefs.putBoolean("haveSwipedSuperLike", this.haveSwipedSuperLike)

        prefs.putString("locations", Gson().toJson(this.locations))

        prefs.apply()
    }

    private fun applyActiveLocation(value: Int) {
        this.activeLocation = value
    }

    /**
     * Keys missing from the map or not holding a Boolean leave the current value unchanged.
     */
    internal fun applyRemoteSettings(settings: Map<*, *>) {

        val showMe: Boolean? = settings["showMe"] as? Boolean

        if (showMe != null) {
            this.showMe = showMe
        }

        val match: Boolean? = settings["matchNotifications"] as? Boolean

        if (match != null) {
            this.matchNotifications = match
        }

        val message: Boolean? = settings["messageNotifications"] as? Boolean

        if (message != null) {
            this.messageNotifications = message
        }
    }

    fun initializeDefaultValues() {

        // Turned off first so the loading assignments below don't save back what they just read.
        this.hasInited = false

        // Load values from preferences
        val prefs = DropletBaseApp.applicationContext()
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        this.maxDistance = prefs.getInt("maxDistance", 25)
        this.applyActiveLocation(prefs.getInt("activeLocation", -1))
        this.inAppSounds = prefs.getBoolean("inAppSounds", true)
        this.haveTappedPass = prefs.getBoolean("haveTappedPass", false)
        this.haveSwipedPass = prefs.getBoolean("haveSwipedPass", false)
        this.haveTappedLike = prefs.getBoolean("haveTappedLike", false)
        this.haveSwipedLike = prefs.getBoolean("haveSwipedLike", false)
        this.haveTappedSuperLike = prefs.getBoolean("haveTappedSuperLike", false)
        this.haveSwipedSuperLike = prefs.getBoolean("haveSwipedSuperLike", false)

        // If the stored text can't be parsed as a list, locations fall back to an empty list.
        try {

            val locationsStr = prefs.getString("locations", "")
            val listType = object : TypeToken<List<LabelledLocation>>() {}.type
            val locations: List<LabelledLocation> = Gson().fromJson(locationsStr, listType)

            this@UserSettings.locations = locations

        } catch (exception: Exception) {
            this.locations = emptyList()
        }

        this.hasInited = true

        // Bind default values
        this.showMe =  true
        // With hasInited now true these go through the full setters; after a reset
        // remoteSettingsLoaded is false, so they change local state only.
        this.matchNotifications = true
        this.messageNotifications = true
    }

    fun loadRemoteSettings() {

        val user = AuthService.currentUser ?: return

        val ref = FirebaseDatabase.getInstance()
            .getReference("user_settings/${user.uid}")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {

                val value = snapshot.getValue(false)

                // A missing node or non-map value skips the apply but still broadcasts and marks
                // settings loaded.
                if (value is Map<*, *>) {
                    applyRemoteSettings(value)
                }

                // Notify observers settings have loaded
                LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext())
                    .sendBroadcast(Intent(DropletConstants.userSettingsUpdatedBroadcast))

                remoteSettingsLoaded = true
            }

            // A cancelled read leaves remoteSettingsLoaded false and sends no broadcast, so remote
            // flags stay local-only.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun resetUserSettings() {

        // Clear preferences
        val prefs = DropletBaseApp.applicationContext()
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        // Clearing makes the reload below read each key's default, e.g. maxDistance 25; nothing is
        // saved again until a local setter runs.
        val edit = prefs.edit()
        edit.clear()
        edit.apply()

        this.remoteSettingsLoaded = false

        // Reinitialise default values
        initializeDefaultValues()
    }
}

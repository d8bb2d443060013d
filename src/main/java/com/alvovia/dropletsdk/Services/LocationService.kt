/*
 * Gets one device position on demand, turns it into a readable place name, and publishes it to the
 * current user and to the Firebase geo indexes. requestLocation checks permission and location
 * settings, then starts fused updates only when locationUpdatesAllowed is true. The first result
 * stops the updates, sets the user's location and geocodes on a background thread. Back on the
 * main thread, currentLocation is replaced, the user's geo entries are rewritten through GeoFire,
 * and LocationServiceListener instances are told. pendingLocationRequest links these steps, so a
 * request made while updates are disallowed runs once they are allowed.
 */
package com.alvovia.dropletsdk.Services

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log

import androidx.core.content.ContextCompat

import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.android.gms.tasks.OnFailureListener

import java.io.IOException
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object LocationService {

    /* Constants */

    val REQUEST_LOCATION_PERMISSION = 9839

    val REQUEST_CHECK_LOCATION_SETTINGS = 6938

    /* Variables */

    var currentLocation: LabelledLocation? = null

    /**
     * Location selected by the user, or the current location.
     */
    fun searchLocation(): LabelledLocation? {
        // User selected active location
        val activeLocation = UserSettings.activeLocation

        // -1 means that no location is selected
        if (activeLocation != -1) {
            // getOrNull returns null for an index past the end, for example activeLocation 3 with
            // two saved locations, and that case falls through to currentLocation.
            val newLocation = UserSettings.locations.getOrNull(activeLocation)

            if (newLocation != null) {
                return newLocation
            }
        }

        // Active location is not set or is deleted, return current location
        return currentLocation
    }

    var listeners: MutableList<LocationServiceListener> = mutableListOf()

    /**
     * Built as soon as the object is first used, so DropletBaseApp must already be able to supply
     * an application context at that point.
     */
    private val fusedLocationClient = FusedLocationProviderClient(DropletBaseApp.applicationContext())
    /**
     * Unregisters itself after the first usable result, which treats the update stream as a
     * one-shot fetch and clears the pending flag.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // A null result, or one without a last location, is ignored and leaves updates
            // running.
            val location: Location = result?.lastLocation ?: return

            Log.d("LocationService", "RECEIVED LOCATION RESULT")

            pendingLocationRequest = false

            // Remove location updates
            fusedLocationClient.removeLocationUpdates(this)

            // Update user with new location
            AuthService.currentUser?.location = GeoLocation(location.latitude,location.longitude)

            // Fetch readable location name
            getCurrentLocationName(location)
        }
    }

    /**
     * This variable holds a request for future fulfillment whenever it is possible
     */
    private var pendingLocationRequest: Boolean = false

    /**
     * Turning this off stops any running updates but leaves pendingLocationRequest set. Turning it
     * on while a request is pending runs requestLocation again, which repeats the permission and
     * settings checks.
     */
    var locationUpdatesAllowed: Boolean = false
        set(value) {
            field = value

            if (!value) {
                Log.d("LocationService", "LOCATION UPDATES DISALLOWED, REMOVING UPDATES")
                this.fusedLocationClient.removeLocationUpdates(this.locationCallback)
            }

            if (this.pendingLocationRequest && value) {
                Log.d("LocationService", "LOCATION UPDATES ALLOWED, HAVE PENDING, REQUESTING LOCATION")
                this.requestLocation()
            }
        }

    /* Initialization */

    init {

        // Force connectionService initialization
        ConnectionService.connected
    }

    /* Location functions */

    private fun formatLocationName(addresses: List<Address>): String {
        // Get country
        var country = ""
        // The country comes from the first address that has one, while the place part is taken by
        // priority: locality, then admin area, then sub-locality. For example, locality "Lyon"
        // with country "France" gives "Lyon, France", and with none of the three the result is
        // just the country.
        for (address in addresses) {
            val countryName = address.countryName
            if (!countryName.isNullOrEmpty()) {
                country = address.countryName
                break
            }
        }

        // Get most specific location
        for (address in addresses) {
            val locality = address.locality
            if (!locality.isNullOrEmpty()) {
                return "${address.locality}, $country"
            }
        }

        for (address in addresses) {
            val adminArea = address.adminArea
            if (!adminArea.isNullOrEmpty()) {
                return "${address.adminArea}, $country"
            }
        }

        for (address in addresses) {
            val subLocality = address.subLocality
            if (!subLocality.isNullOrEmpty()) {
                return "${address.subLocality}, $country"
            }
        }

        return country
    }

    private fun getCurrentLocationName(location: Location) {
        val geocoder = Geocoder(DropletBaseApp.applicationContext(), Locale.getDefault())

        // Fetch locations asynchronously
        doAsync {
            // Stays empty when geocoding throws, so the label carries no place name, but the
            // coordinates are still published.
            var addresses = listOf<Address>()

            try {
                // Don't bother with more than one address.
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            } catch (ignored: IOException) {
                // Acceptable exception and default values will be used
            } catch (ignored: IllegalArgumentException) {
                // Default values will be used
            }

            // Back on the main thread, where the listeners are added and removed, currentLocation is
            // set and the listeners are told.
            uiThread {
                this@LocationService.currentLocation = LabelledLocation(this@LocationService.formatLocationName(addresses), location.latitude, location.longitude)
                this@LocationService.notifyLocationChanged()
            }
        }
    }

    /**
     * Order matters here: updateUserGeoNodes reads currentLocation, which must already be set.
     * Listeners run last, on a copy of the list, so one can remove itself while being notified.
     */
    private fun notifyLocationChanged() {
        // Update geo nodes
        this.updateUserGeoNodes()

        // Set location on user
        AuthService.currentUser?.location = currentLocation?.location()

        listeners.toList().forEach { it.locationDidChange() }
    }

    /**
     * Duplicates are skipped by equality, so each listener is notified once per event.
     */
    fun addListener(listener: LocationServiceListener) {
        if (this.listeners.indexOf(listener) == -1) {
            this.listeners.add(listener)
        }
    }

    fun removeListener(listener: LocationServiceListener) {
        val index = this.listeners.indexOf(listener)
        if (index != -1) {
            this.listeners.removeAt(index)
        }
    }

    /**
     * The lint suppression relies on the explicit checkSelfPermission test below running before
     * requestLocationUpdates.
     */
    @SuppressLint("MissingPermission")
    fun requestLocation() {
        val permissionCheck = ContextCompat.checkSelfPermission(DropletBaseApp.applicationContext(),
                ACCESS_FINE_LOCATION)

        // Check permission
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Returns before anything is marked pending, so granting permission later needs
            // another call to this method.
            this.listeners.forEach { it.needLocationPermission() }
            return
        }

        Log.d("LocationService", "REQUESTING LOCATION")

        // Set before the settings check so that a later locationUpdatesAllowed = true can resume
        // this request. The callback clears it on the first fix.
        this.pendingLocationRequest = true

        // This request only describes accuracy and intervals (fastest 1 s, normal 5 s) for the
        // settings check. The updates themselves use a separate request with only the priority
        // set.
        val request = LocationRequest()
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        request.setFastestInterval(1000)
        request.setInterval(5000)

        val builder = LocationSettingsRequest.Builder().apply {
            addLocationRequest(request)
        }

        val client = LocationServices.getSettingsClient(DropletBaseApp.applicationContext())
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            // Location settings are satisfied, start updates if they are allowed
            if (locationUpdatesAllowed && pendingLocationRequest) {
                val updatesRequest = LocationRequest()
                updatesRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                fusedLocationClient.requestLocationUpdates(updatesRequest, locationCallback, null)
            }
        }

        task.addOnFailureListener(object : OnFailureListener {

            override fun onFailure(e: Exception) {
                listeners.toList().forEach {
                    // A ResolvableApiException is passed on so the caller can prompt the user; any
                    // other failure is reported as an Error carrying only the message.
                    if (e is ResolvableApiException) {
                        it.needLocationRequest(e)
                    } else {
                        it.locationFetchFailed(Error(e.message))
                    }
                }
            }
        })
    }

    /**
     * Deletes the user's entry in all four geo nodes, m_m, m_f, f_m and f_f, and does not wait for
     * the removals to complete.
     */
    internal fun resetUserGeoNodes() {
        AuthService.currentUser?.let {
            val genders = listOf("m", "f")

            for (genderNode in genders) {

                for (orientationNode in genders) {
                    val nodeName = "${genderNode}_$orientationNode"

                    val currentUserGeoNode = FirebaseDatabase.getInstance().getReference("geo/$nodeName/${it.uid}")

                    // Remove current node
                    currentUserGeoNode.removeValue()
                }
            }
        }
    }

    /**
     * Needs a user, a current location, and both gender values that Gender.from accepts; otherwise
     * the existing geo entries are left untouched.
     */
    internal fun updateUserGeoNodes() {
        val user = AuthService.currentUser
        val location = this.currentLocation
        val gender = Gender.from(user?.gender)
        val orientation = Gender.from(user?.interestedIn)

        if (user == null || location == null || gender == null || orientation == null) {
            return
        }

        // Remove user from current nodes
        this.resetUserGeoNodes()

        // Determine new node
        val genderNode = if (gender == Gender.male) "m" else "f"

        // Node names join the user's gender with each gender they are interested in. A female user
        // interested in both is written to f_m and f_f, and one interested only in men is written
        // to f_m alone. Any gender other than male maps to "f".
        if (orientation.contains(Gender.male)) {
            val geoFire = GeoFire(FirebaseDatabase.getInstance().getReference("geo/${genderNode}_m"))

            geoFire.setLocation(user.uid, location.location(), object : GeoFire.CompletionListener {
                override fun onComplete(key: String?, error: DatabaseError?) {
                }
            })
        }

        if (orientation.contains(Gender.female)) {
            val geoFire = GeoFire(FirebaseDatabase.getInstance().getReference("geo/${genderNode}_f"))

            geoFire.setLocation(user.uid, location.location(), object : GeoFire.CompletionListener {
                override fun onComplete(key: String?, error: DatabaseError?) {}
            })
        }
    }

}

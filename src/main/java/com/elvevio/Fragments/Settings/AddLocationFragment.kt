/*
 * Lets the user search for a city with the Places autocomplete screen, pin it on an embedded map,
 * and save it as a labelled location by tapping the pin's info window. onCreateView wires the
 * toolbar, the map and the search button, and the lifecycle overrides pass each event on to the
 * MapView. launchAutocomplete starts the search activity. onActivityResult takes the returned
 * Place, moves the camera and calls showPlace, which draws a single marker and opens its window.
 * onInfoWindowClick appends that marker to UserSettings.locations, makes it active and navigates
 * back. googleMap stays null until onMapReady runs, and every use of it is a safe call, so earlier
 * calls leave the map unchanged.
 */
package com.elvevio.Fragments.Settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.UserSettings
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import com.elvevio.R
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Utils.MarkerIconFactory
import com.elvevio.ViewIds

class AddLocationFragment : LegacyAnimatedFragment(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private var googleMap: GoogleMap? = null
    private var currentMarker: Marker? = null
    /**
     * Request code that ties the autocomplete launch to its result; onActivityResult ignores
     * results that carry any other code.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 9472

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_location, container, false)

        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }
        // The MapView must receive onCreate before getMapAsync, and getMapAsync later hands the
        // map to this fragment's onMapReady.
        view.findViewById<MapView>(ViewIds.mapView).onCreate(savedInstanceState)
        view.findViewById<MapView>(ViewIds.mapView).getMapAsync(this)

        view.findViewById<Button>(ViewIds.searchBar).setOnClickListener {
            launchAutocomplete()
        }

        return view
    }

    override fun onDestroyView() {
        // Passed on before super so the view lookup still succeeds; requireView would throw once
        // the view is gone.
        this.requireView().findViewById<MapView>(ViewIds.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Uses safe calls because low-memory callbacks can arrive when the fragment has no view,
        // unlike the other lifecycle forwards.
        this.view?.findViewById<MapView>(ViewIds.mapView)?.onLowMemory()
    }

    override fun onPause() {
        this.requireView().findViewById<MapView>(ViewIds.mapView).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.requireView().findViewById<MapView>(ViewIds.mapView).onResume()
    }

    override fun onStart() {
        super.onStart()
        this.requireView().findViewById<MapView>(ViewIds.mapView).onStart()
    }

    override fun onStop() {
        this.requireView().findViewById<MapView>(ViewIds.mapView).onStop()
        super.onStop()
    }

    /**
     * Installs the custom info window, routes info window taps to onInfoWindowClick and consumes
     * marker taps, so a window opens only when showPlace calls showInfoWindow.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        this.googleMap?.setInfoWindowAdapter(LocationInfoAdapter())
        this.googleMap?.setOnInfoWindowClickListener(this@AddLocationFragment)
        // Returning true from the listener stops the map's default tap handling, which centers the
        // camera and opens the info window.
        map?.setOnMarkerClickListener(MarkerClickConsumer)
    }

    // Consumes every marker click.
    private object MarkerClickConsumer : GoogleMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker?): Boolean {
            return true
        }
    }

    /**
     * Both methods return the same freshly inflated view, labelled with marker?.title. A null marker
     * leaves the label text null.
     */
    inner class LocationInfoAdapter : GoogleMap.InfoWindowAdapter {
        /**
         * Returning a non-null view here makes the map use it as the whole window, so
         * getInfoContents is reached only through this call.
         */
        override fun getInfoWindow(marker: Marker?): View? {
            return getInfoContents(marker)
        }

        override fun getInfoContents(marker: Marker?): View? {
            // Inflated with no parent because the map renders the returned view itself rather than
            // adding it to a hierarchy.
            val view = layoutInflater.inflate(R.layout.location_info_window, null)
            val label = view.findViewById<TextView>(ViewIds.locationNameLabel)
            label.text = marker?.title
            return view
        }
    }

    /**
     * Clears the map first, so at most one place marker shows at a time. place.latLng must be
     * non-null or the !! throws, and LAT_LNG is among the fields launchAutocomplete requests.
     */
    fun showPlace(place: Place) {
        // Needs a context for the marker icon; when the fragment is detached, nothing is drawn.
        context?.let {
            googleMap?.clear()
            currentMarker = googleMap?.addMarker(
                            MarkerOptions()
                                    .position(place.latLng!!)
                                    .title("${place.name}")
                                    .snippet("${place.address}")
                                    .icon(
                                            MarkerIconFactory.createMarkerIcon(
                                                    it,
                                                    R.drawable.ic_currentlocationicon,
                                                    R.color.lightGreen
                                            )
                                    )
                    )
            // Opens the window right away because marker taps are consumed and would never open
            // it.
            currentMarker?.showInfoWindow()
        }
    }

    /**
     * Builds a fullscreen autocomplete intent that returns the ID, name, coordinates and address
     * of a place, limited to cities. If Play Services is missing or needs repair, the exception is
     * caught and no screen opens.
     */
    fun launchAutocomplete() {
        activity?.let {
            val fields =
                    listOf(
                            Place.Field.ID,
                            Place.Field.NAME,
                            Place.Field.LAT_LNG,
                            Place.Field.ADDRESS
                    )
            try {
                val intent =
                        Autocomplete.IntentBuilder(
                                        AutocompleteActivityMode.FULLSCREEN,
                                        fields
                                )
                                .setTypeFilter(TypeFilter.CITIES)
                                .build(requireContext())
                // The chosen place comes back through onActivityResult with
                // AUTOCOMPLETE_REQUEST_CODE.
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
            } catch (ignored: GooglePlayServicesRepairableException) {
            } catch (e: GooglePlayServicesNotAvailableException) {
            }
        }
    }

    // Stores the tapped marker as a new location and makes it the active one.
    override fun onInfoWindowClick(marker: Marker?) {
        // The label falls back from the title to the snippet. With a null marker both are null and
        // the else branch runs.
        val label = marker?.title ?: marker?.snippet
        // Both checks are needed, because a non-null label from the elvis chain does not tell the
        // compiler that marker is non-null.
        if (label != null && marker != null) {
            val newLocation =
                    LabelledLocation(
                            label,
                            marker.position.latitude,
                            marker.position.longitude
                    )

            // Copies the stored list, appends the new entry and assigns the whole list back, so
            // the property's setter receives a new list rather than a mutated one.
            UserSettings.locations = UserSettings.locations.toMutableList().apply {
                add(newLocation)
            }
            // The new entry is last, so its index is size - 1. With two saved locations it lands
            // at index 2, and activeLocation becomes 3 - 1 = 2.
            UserSettings.activeLocation = UserSettings.locations.size - 1
            // Returns to the previous screen once the location is saved; with no view, the
            // location is still saved but no navigation happens.
            view?.let { Navigation.findNavController(it) }?.navigateUp()
        } else {
            // Tapping a window with no usable label removes every marker instead of saving.
            googleMap?.clear()
        }
    }

    /**
     * Handles only the autocomplete request and only while attached. A cancelled search or any
     * other result code falls through the when with no effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            context?.let {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let {
                            val place = Autocomplete.getPlaceFromIntent(data)
                            view?.findViewById<Button>(ViewIds.searchBar)?.text = place.name
                            // Centers on the place at zoom 12 before showPlace draws its marker
                            // there.
                            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, 12f))
                            showPlace(place)
                        }
                    }
                    AutocompleteActivity.RESULT_ERROR -> {
                        data?.let {
                            val status = Autocomplete.getStatusFromIntent(data)
                            // Falls back to a fixed message when the status carries none, and
                            // shows nothing if the view is already gone.
                            view?.let { v -> Snackbar.make(v, status.statusMessage ?: "Place Search Failed", Snackbar.LENGTH_LONG).show() }
                        }
                    }
                }
                return
            }
        }
    }
}

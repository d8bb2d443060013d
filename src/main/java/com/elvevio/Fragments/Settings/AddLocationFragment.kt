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
import app.navigation.w
import c.c.a.a.c.g
import c.c.a.a.c.h
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.UserSettings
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
import com.elvevio.R
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Utils.MarkerIconFactory
import com.elvevio.ViewIds

/**
 * The map's lifecycle is forwarded by hand from each fragment callback below, so the MapView must
 * exist in the inflated layout for every one of them.
 */
class AddLocationFragment : LegacyAnimatedFragment(), OnMapReadyCallback, GoogleMap.b_2 {

    private var mapView: GoogleMap? = null
    private var currentMarker: Marker? = null
    /**
     * Only results carrying this code are handled in onActivityResult, so any other request
     * started from here is ignored.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 9472

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_location, container, false)

        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            findNavController().s()
        }

        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }
        view.findViewById<MapView>(ViewIds.mapView).b(savedInstanceState)
        view.findViewById<MapView>(ViewIds.mapView).getMapAsync(this)

        view.findViewById<Button>(ViewIds.searchBar).setOnClickListener {
            launchAutocomplete()
        }

        return view
    }

    override fun onDestroyView() {
        // In teardown callbacks the map view is notified before super. In startup callbacks it is
        // notified after super.
        this.requireView().findViewById<MapView>(ViewIds.mapView).c()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        this.requireView().findViewById<MapView>(ViewIds.mapView).d()
    }

    override fun onPause() {
        this.requireView().findViewById<MapView>(ViewIds.mapView).e()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.requireView().findViewById<MapView>(ViewIds.mapView).f()
    }

    override fun onStart() {
        super.onStart()
        this.requireView().findViewById<MapView>(ViewIds.mapView).g()
    }

    override fun onStop() {
        this.requireView().findViewById<MapView>(ViewIds.mapView).h()
        super.onStop()
    }

    override fun onMapReady(map: GoogleMap?) {
        mapView = map
        this.mapView?.setInfoWindowAdapter(LocationInfoAdapter())
        this.mapView?.f(this@AddLocationFragment)
        map?.setOnMarkerClickListener(MarkerClickConsumer)
    }

    // Consumes every marker click.
    private object MarkerClickConsumer : GoogleMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker?): Boolean {
            return true
        }
    }

    /**
     * Both methods return the same freshly inflated view, labelled with marker?.c(). A null marker
     * leaves the label text null.
     */
    inner class LocationInfoAdapter : GoogleMap.InfoWindowAdapter {
        override fun a(marker: Marker?): View? {
            return b(marker)
        }

        override fun b(marker: Marker?): View? {
            val view = layoutInflater.inflate(R.layout.location_info_window, null)
            val label = view.findViewById<TextView>(ViewIds.locationNameLabel)
            label.text = marker?.c()
            return view
        }
    }

    fun showPlace(place: Place) {
        // Does nothing while the fragment has no context.
        context?.let {
            mapView?.c()
            // place.latLng!! throws if the place has no coordinates, which is why LAT_LNG is among
            // the requested fields. The string templates turn a null name or address into the text
            // "null".
            currentMarker = mapView?.addMarker(
                            MarkerOptions()
                                    .position(place.latLng!!)
                                    .e1("${place.name}")
                                    .d1("${place.address}")
                                    .icon(
                                            MarkerIconFactory.createMarkerIcon(
                                                    it,
                                                    R.drawable.ic_currentlocationicon,
                                                    R.color.lightGreen
                                            )
                                    )
                    )
            currentMarker?.d()
        }
    }

    fun launchAutocomplete() {
        activity?.let {
            val fields =
                    listOf(
                            Place.Field.ID,
                            Place.Field.NAME,
                            Place.Field.LAT_LNG,
                            Place.Field.ADDRESS
                    )
            // If building the intent throws either exception, the failure is swallowed and no
            // search screen is opened.
            try {
                val intent =
                        Autocomplete.IntentBuilder(
                                        AutocompleteActivityMode.FULLSCREEN,
                                        fields
                                )
                                .setTypeFilter(TypeFilter.CITIES)
                                .build(requireContext())
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
            } catch (ignored: h) {
            } catch (e: g) {
            }
        }
    }

    // Stores the tapped marker as a new location and makes it the active one.
    override fun f(marker: Marker?) {
        // The label falls back from c() to b(). With a null marker both are null and the else
        // branch runs.
        val label = marker?.c() ?: marker?.b()
        if (label != null && marker != null) {
            val newLocation =
                    LabelledLocation(
                            label,
                            marker.position.a,
                            marker.position.b
                    )

            // Copies, appends and reassigns rather than mutating in place, so the property setter
            // receives a new list. Tapping the same marker twice stores a duplicate entry.
            UserSettings.locations = UserSettings.locations.toMutableList().apply {
                add(newLocation)
            }
            // The new entry was appended last, so its index is size - 1. With two saved locations
            // it becomes index 2.
            UserSettings.activeLocation = UserSettings.locations.size - 1
            view?.let { w.a(it) }?.s()
        } else {
            mapView?.c()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            context?.let {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let {
                            val place = Autocomplete.getPlaceFromIntent(data)
                            view?.findViewById<Button>(ViewIds.searchBar)?.text = place.name
                            // Zoom 12 frames a city-sized area, matching the CITIES filter.
                            mapView?.b(CameraUpdateFactory.newLatLngZoom(place.latLng, 12f))
                            showPlace(place)
                        }
                    }
                    AutocompleteActivity.RESULT_ERROR -> {
                        data?.let {
                            val status = Autocomplete.getStatusFromIntent(data)
                        }
                    }
                }
                // Reached only when a context exists. A non-OK, non-error result code falls
                // through to here without any action.
                return
            }
        }
    }
}

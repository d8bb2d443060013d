/*
 * Shows a map with a single marker, either for a location passed in the arguments or for the
 * user's current location. If a chatId argument is given, a send button posts the current location
 * into that chat and then navigates up. onCreate picks the mode from the arguments, onCreateView
 * creates the MapView and asks for the map asynchronously, and onMapReady places the camera and
 * marker. The MapView is forwarded every lifecycle callback of the fragment, because it does not
 * observe the lifecycle on its own.
 */
package com.elvevio.Fragments.Chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.LocationService
import com.firebase.geofire.GeoLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.Utils.MarkerIconFactory
import com.elvevio.ViewIds

class LocationAttachmentFragment : LegacyAnimatedFragment(), OnMapReadyCallback {

    /**
     * When non-null, the screen is in chat mode: the send button is shown and sends into this
     * chat.
     */
    var chatId: String? = null
    /**
     * Read from the arguments only when there is no chatId; onMapReady falls back to the current
     * location when it is null.
     */
    private var location: GeoLocation? = null
    private var map: GoogleMap? = null

    /** ON CREATE **/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pull in location info from either chat bundle ...
        chatId = arguments?.getString("chatId", null)

        // ... or from arguments.
        if (chatId == null) {
            arguments?.getDouble("locationLat")?.let { lat ->
                arguments?.getDouble("locationLon")?.let { lng ->
                    location = GeoLocation(lat, lng)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_attachment, container, false)

        val mapViewBundle = savedInstanceState?.getBundle("MapViewBundleKey")
        view.findViewById<MapView>(ViewIds.mapView).apply {
            // MapView needs the host's lifecycle calls forwarded, starting with onCreate, before
            // its map can be requested.
            onCreate(savedInstanceState)
            getMapAsync(this@LocationAttachmentFragment)
        }

        // Setup the fragment.
        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener(LocationNavUpListener(view))

        // Send button setup.
        view.findViewById<Button>(ViewIds.locationAttachmentSendButton).apply {
            // Sending only makes sense from a chat, so without a chatId the button is removed from
            // the layout.
            visibility = if (chatId == null) View.GONE else View.VISIBLE
            setOnClickListener {

                val user = AuthService.currentUser
                val currentLocation = LocationService.currentLocation

                // Nothing is sent unless a chat id, a signed-in user and a current location all
                // exist; either way the screen then navigates up.
                if (chatId != null && user != null && currentLocation != null) {
                    val chat = ChatService.getChatById(chatId!!)
                    // If the chat can no longer be found, the screen just closes without sending.
                    if (chat == null) {
                        view?.findNavController()?.navigateUp()
                        return@setOnClickListener
                    }
                    chat.sendLocation(currentLocation.location())
                }

                view?.findNavController()?.navigateUp()
            }
        }

        return view
    }

    override fun onDestroyView() {
        // Called before super while the view still exists, so requireView can still reach the
        // MapView.
        requireView().findViewById<MapView>(ViewIds.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Uses the nullable view because this can be called while the fragment has no view.
        view?.findViewById<MapView>(ViewIds.mapView)?.onLowMemory()
    }

    override fun onPause() {
        // Pause and stop are forwarded before super, while start and resume go after it, mirroring
        // the fragment's own order.
        requireView().findViewById<MapView>(ViewIds.mapView).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(ViewIds.mapView).onResume()
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(ViewIds.mapView).onStart()
    }

    override fun onStop() {
        requireView().findViewById<MapView>(ViewIds.mapView).onStop()
        super.onStop()
    }

    /** MAPS **/

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap

        // Display location if either location passed in through argument list, or current user location.
        val location = location ?: LocationService.currentLocation?.location()
        // The marker icon needs a context, so nothing is drawn once the fragment is detached.
        val context = context ?: return

        location?.let {
            val latLng = LatLng(it.latitude, it.longitude)
            // Zoom level 14 is applied at the same moment as the move, with no animation.
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            // Clears earlier markers so the map only ever shows this one marker.
            googleMap?.clear()
            googleMap?.addMarker(MarkerOptions().apply {
                position(latLng)
                icon(MarkerIconFactory.createMarkerIcon(context, R.drawable.ic_currentlocationicon, R.color.lightGreen))
            })
        }
    }
}

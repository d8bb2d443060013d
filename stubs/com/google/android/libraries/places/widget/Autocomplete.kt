// Stands in for the Places SDK's autocomplete (com.google.android.libraries.places), which is not served and whose
// server can't be reached here: the intent that opens the search screen, and the place (or error status) that the
// screen's result intent carries. The app always asks for every field a place has and for cities, so the builder
// takes its fields and filter without keeping them.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    private const val EXTRA_NAME = "places.name"
    private const val EXTRA_ADDRESS = "places.address"
    private const val EXTRA_LAT_LNG = "places.latLng"
    private const val EXTRA_STATUS = "places.status"

    /**
     * The mode is ignored as well, so the overlay and fullscreen modes open the same screen.
     */
    class IntentBuilder(mode: AutocompleteActivityMode, fields: List<Place.Field>) {
        fun setTypeFilter(filter: TypeFilter?) = this

        fun build(context: Context) = Intent(context, AutocompleteActivity::class.java)
    }

    /** The result of a found place: its name, address and position. */
    internal fun placeResult(place: Place) = Intent()
        .putExtra(EXTRA_NAME, place.name)
        .putExtra(EXTRA_ADDRESS, place.address)
        .putExtra(EXTRA_LAT_LNG, place.latLng)

    internal fun errorResult(status: Status) = Intent().putExtra(EXTRA_STATUS, status)

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent) = Place(
        intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), intent.getParcelableExtra<LatLng>(EXTRA_LAT_LNG)
    )

    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status = intent.getParcelableExtra(EXTRA_STATUS) ?: Status(CommonStatusCodes.ERROR)
}

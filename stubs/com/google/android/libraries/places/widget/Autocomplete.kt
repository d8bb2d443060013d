// Stands in for the Places SDK's autocomplete (com.google.android.libraries.places), which is not served and whose
// server can't be reached here: the intent that opens the search screen, and the place (or error status) that the
// screen's result intent carries.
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
    internal const val EXTRA_FIELDS = "places.fields"
    internal const val EXTRA_TYPE_FILTER = "places.typeFilter"
    private const val EXTRA_NAME = "places.name"
    private const val EXTRA_ADDRESS = "places.address"
    private const val EXTRA_LAT_LNG = "places.latLng"
    private const val EXTRA_STATUS = "places.status"

    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        private var typeFilter: TypeFilter? = null

        fun setTypeFilter(filter: TypeFilter?) = apply { typeFilter = filter }

        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
            .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
            .putExtra(EXTRA_TYPE_FILTER, typeFilter?.name)
    }

    /** The result of a found place, with only the fields that were asked for. */
    internal fun placeResult(place: Place, fields: Collection<Place.Field>) = Intent().apply {
        if (Place.Field.NAME in fields) putExtra(EXTRA_NAME, place.name)
        if (Place.Field.ADDRESS in fields) putExtra(EXTRA_ADDRESS, place.address)
        if (Place.Field.LAT_LNG in fields) putExtra(EXTRA_LAT_LNG, place.latLng)
    }

    internal fun errorResult(status: Status) = Intent().putExtra(EXTRA_STATUS, status)

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent) = Place(
        intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), intent.getParcelableExtra<LatLng>(EXTRA_LAT_LNG)
    )

    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status = intent.getParcelableExtra(EXTRA_STATUS) ?: Status(CommonStatusCodes.ERROR)
}

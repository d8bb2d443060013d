// Stands in for the Places SDK's autocomplete search screen (com.google.android.libraries.places), which is not
// served and whose server can't be reached here: the typed text is looked up with the device's geocoder, and the
// first match (a city's locality when the CITIES filter is set) is returned as the place; no match returns an error.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter

class AutocompleteActivity : Activity() {
    lateinit var geocoder: Geocoder
    lateinit var searchField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        geocoder = Geocoder(this)
        searchField = EditText(this).apply {
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { v, _, _ -> search(v.text.toString()); true }
        }
        setContentView(searchField)
    }

    private fun search(query: String) {
        geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) = runOnUiThread { finishWith(query, addresses.firstOrNull()) }
            override fun onError(message: String?) = runOnUiThread { finishWith(query, null) }
        })
    }

    private fun finishWith(query: String, address: Address?) {
        if (address == null) {
            setResult(RESULT_ERROR, Autocomplete.errorResult(Status(CommonStatusCodes.ERROR, "No place found for \"$query\"")))
        } else {
            val cities = intent.getStringExtra(Autocomplete.EXTRA_TYPE_FILTER) == TypeFilter.CITIES.name
            val name = (if (cities) address.locality else address.featureName) ?: query
            val line = address.getAddressLine(0) ?: listOfNotNull(address.locality, address.countryName).joinToString(", ")
            val latLng = LatLng(address.latitude, address.longitude)
            val fields = intent.getStringArrayExtra(Autocomplete.EXTRA_FIELDS).orEmpty().map { Place.Field.valueOf(it) }
            setResult(RESULT_OK, Autocomplete.placeResult(Place(name, line, latLng), fields))
        }
        finish()
    }

    companion object {
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 1
    }
}

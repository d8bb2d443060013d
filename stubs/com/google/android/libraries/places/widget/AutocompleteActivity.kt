// Stands in for the Places SDK's autocomplete search screen (com.google.android.libraries.places), which is not
// served and whose server can't be reached here: the typed text is looked up with the device's geocoder, and the
// first match is returned as the place, named by its locality (the app only searches cities); no match returns an
// error.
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
            val name = address.locality ?: query
            val line = address.getAddressLine(0) ?: listOfNotNull(address.locality, address.countryName).joinToString(", ")
            val latLng = LatLng(address.latitude, address.longitude)
            setResult(RESULT_OK, Autocomplete.placeResult(Place(name, line, latLng)))
        }
        finish()
    }

    companion object {
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 1
    }
}

// Stands in for the Places SDK's place model (com.google.android.libraries.places), which is not served: a place
// with the fields the app asks for, and the type filter the autocomplete search takes.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val name: String?, val address: String?, val latLng: LatLng?) {
    enum class Field { ID, NAME, LAT_LNG, ADDRESS }
}

enum class TypeFilter { CITIES }

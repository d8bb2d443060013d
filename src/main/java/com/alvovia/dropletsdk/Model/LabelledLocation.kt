package com.alvovia.dropletsdk.Model

import com.firebase.geofire.GeoLocation

class LabelledLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Builds a new GeoLocation on each call from the stored coordinates.
     */
    fun location(): GeoLocation {
        return GeoLocation(latitude, longitude)
    }
}

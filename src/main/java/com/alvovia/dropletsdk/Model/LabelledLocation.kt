package com.alvovia.dropletsdk.Model

import c.b.a.e_2 as GeoPoint

class LabelledLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Builds a new GeoPoint on each call from the stored coordinates.
     */
    fun location(): GeoPoint {
        return GeoPoint(latitude, longitude)
    }
}

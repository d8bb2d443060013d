/*
 * Converts distances in metres to the unit picked from the default locale's country and formats
 * them as text. Every conversion and format call asks getUnits again, so a locale change applies
 * from the next call on.
 */
package com.elvevio.Utils

import java.util.Locale

object DistanceFormatter {
    enum class DistanceUnits {
        IMPERIAL,
        METRIC
    }

    fun convertDistance(distanceInMeters: Float): Float {
        // The value goes to kilometres first, and imperial then scales it to miles. For example,
        // 5000 m gives 5.0 km or about 3.1 mi.
        val distanceInKm = distanceInMeters / 1000f;
        return when (getUnits()) {
            DistanceUnits.METRIC ->
                distanceInKm
            DistanceUnits.IMPERIAL ->
                distanceInKm * 0.621371f
        }
    }

    fun unitsForLocale(locale: Locale): DistanceUnits {
        // Only the US, LR and MM country codes map to imperial. Every other country is metric.
        return when (locale.country) {
            "US" -> {
                DistanceUnits.IMPERIAL
            }
            "LR" -> {
                DistanceUnits.IMPERIAL
            }
            "MM" -> {
                DistanceUnits.IMPERIAL
            }
            else -> {
                DistanceUnits.METRIC
            }
        }

    }

    fun getUnits(): DistanceUnits {
        return unitsForLocale(Locale.getDefault())
    }

    fun formatDistance(distanceInMeters: Float): String {
        val unitTitle = if (getUnits() == DistanceUnits.IMPERIAL) "mi" else "km"
        return String.format("%.1f $unitTitle", convertDistance(distanceInMeters))
    }

    fun describeDistance(distanceInMeters: Float): String {
        // Below 1000 m the text names the 1000 m threshold instead, such as "Less than 1.0 km
        // away" or "Less than 0.6 mi away".
        return if (distanceInMeters < 1000) {
            String.format("Less than %s away", formatDistance(1000f))
        } else {
            String.format("%s away", formatDistance(distanceInMeters))
        }

    }

    fun formatDistanceRounded(distanceInMeters: Float): String {
        val unitTitle = if (getUnits() == DistanceUnits.IMPERIAL) "mi" else "km"
        return String.format("%.0f $unitTitle", convertDistance(distanceInMeters))
    }
}

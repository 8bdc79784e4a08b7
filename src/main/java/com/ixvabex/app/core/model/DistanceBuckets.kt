/*
 * Turns distances into display labels; isNearby accepts only the labels that label produces for 10
 * km or less.
 */
package com.ixvabex.app.core.model

object DistanceBuckets {
    const val UNKNOWN = "Distancia no disponible"
    const val FAR = "Más lejos"

    /**
     * Bounds are inclusive and checked in order, so 3 km gives "5 km" and 11 km gives FAR.
     */
    fun label(distanceKm: Int?): String = when {
        distanceKm == null -> UNKNOWN
        distanceKm <= 2 -> "2 km"
        distanceKm <= 5 -> "5 km"
        distanceKm <= 10 -> "10 km"
        else -> FAR
    }

    fun isNearby(label: String): Boolean = when (label) {
        "2 km", "5 km", "10 km" -> true
        else -> false
    }
}

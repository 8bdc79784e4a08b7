/*
 * Moshi DTO for one profile's distance in kilometres, which may be null.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class DiscoveryDistanceDto(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "distance_km") val distanceKm: Int?
)

/*
 * Holds discovery filters for Moshi, mapping each property to a p_-prefixed JSON key.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Only the age range and distance are required; other filters default to null or false, and paging
 * defaults to limit 60, offset 0.
 */
data class DiscoveryDistanceRequest(
    @Json(name = "p_min_age") val minAge: Int,
    @Json(name = "p_max_age") val maxAge: Int,
    @Json(name = "p_max_distance_km") val maxDistanceKm: Int,
    @Json(name = "p_gender") val gender: String? = null,
    @Json(name = "p_intent") val intent: String? = null,
    @Json(name = "p_verified_only") val verifiedOnly: Boolean = false,
    @Json(name = "p_province") val province: String? = null,
    @Json(name = "p_interest") val interest: String? = null,
    @Json(name = "p_limit") val limit: Int = 60,
    @Json(name = "p_offset") val offset: Int = 0
)

/*
 * Carries preference settings decoded from remote JSON, with each snake_case key bound to a
 * camelCase property through Moshi's @Json name.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Age bounds, distance and verifiedOnly have no defaults; gender and intent may be null, and
 * province and interest are nullable and default to null.
 */
data class RemotePreferencesDto(
    @Json(name = "min_age") val minAge: Int,
    @Json(name = "max_age") val maxAge: Int,
    @Json(name = "max_distance_km") val maxDistanceKm: Int,
    @Json(name = "preferred_gender") val preferredGender: String?,
    @Json(name = "preferred_intent") val preferredIntent: String?,
    @Json(name = "preferred_province") val preferredProvince: String? = null,
    @Json(name = "preferred_interest") val preferredInterest: String? = null,
    @Json(name = "verified_only") val verifiedOnly: Boolean,
)

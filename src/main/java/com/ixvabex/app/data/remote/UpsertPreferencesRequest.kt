package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/** Upsert de preferencias de descubrimiento. */
data class UpsertPreferencesRequest(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "min_age") val minAge: Int,
    @Json(name = "max_age") val maxAge: Int,
    @Json(name = "max_distance_km") val maxDistanceKm: Int = 50,
    @Json(name = "preferred_gender") val preferredGender: String? = null,
    @Json(name = "preferred_intent") val preferredIntent: String? = null,
    @Json(name = "preferred_province") val preferredProvince: String? = null,
    @Json(name = "preferred_interest") val preferredInterest: String? = null,
    @Json(name = "verified_only") val verifiedOnly: Boolean,
)

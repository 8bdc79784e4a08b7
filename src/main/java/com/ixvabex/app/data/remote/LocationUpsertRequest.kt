/*
 * Pairs a profile with its province, geohash prefix and consent time, all as Moshi-mapped strings.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class LocationUpsertRequest(
    @Json(name = "profile_id") val profileId: String,
    val province: String,
    @Json(name = "geohash_prefix") val geohashPrefix: String,
    @Json(name = "consented_at") val consentedAt: String
)

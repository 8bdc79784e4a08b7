/*
 * Moshi request body for reporting another profile, with a reason and an optional string-to-string
 * evidence map.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateReportRequest(
    @Json(name = "reporter_profile_id") val reporterProfileId: String,
    @Json(name = "reported_profile_id") val reportedProfileId: String,
    val reason: String,
    val evidence: Map<String, String> = emptyMap()
)

/*
 * Moshi request body linking a profile to an uploaded verification evidence path.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateVerificationRequest(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "evidence_path") val evidencePath: String
)

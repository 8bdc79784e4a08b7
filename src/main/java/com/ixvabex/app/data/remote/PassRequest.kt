/*
 * Names the passing profile and the passed-on profile for Moshi.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class PassRequest(
    @Json(name = "from_profile_id") val fromProfileId: String,
    @Json(name = "to_profile_id") val toProfileId: String
)

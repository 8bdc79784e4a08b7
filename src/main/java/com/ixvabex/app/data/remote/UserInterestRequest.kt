/*
 * Links a profile to an interest, using snake_case JSON keys.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class UserInterestRequest(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "interest_id") val interestId: String,
)

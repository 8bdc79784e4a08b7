/*
 * Identifies the sender and target profiles of an interaction; isSpecial defaults to false unless
 * set.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class InteractionRequest(
    @Json(name = "from_profile_id") val fromProfileId: String,
    @Json(name = "to_profile_id") val toProfileId: String,
    @Json(name = "is_special") val isSpecial: Boolean = false
)

package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * A null endsAt is an open-ended subscription.
 */
data class RemoteSubscriptionDto(
    val plan: String,
    val status: String,
    @Json(name = "starts_at") val startsAt: String,
    @Json(name = "ends_at") val endsAt: String? = null,
)

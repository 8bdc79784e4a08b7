/*
 * Holds a boost status and its start and end times as strings.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteBoostDto(
    val status: String,
    @Json(name = "starts_at") val startsAt: String,
    @Json(name = "ends_at") val endsAt: String
)

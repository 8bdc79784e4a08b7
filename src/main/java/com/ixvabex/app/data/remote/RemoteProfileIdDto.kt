package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * The "id,is_active" projection of a profile row, enough to tell whether a profile exists.
 */
data class RemoteProfileIdDto(
    val id: String,
    @Json(name = "is_active") val isActive: Boolean = true,
)

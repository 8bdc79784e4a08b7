/*
 * Maps a blocked profile id and its creation time, kept as text.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteBlockDto(
    @Json(name = "blocked_profile_id") val blockedProfileId: String,
    @Json(name = "created_at") val createdAt: String
)

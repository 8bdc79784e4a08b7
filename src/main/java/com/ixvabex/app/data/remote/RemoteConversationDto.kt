/*
 * Maps a conversation id, its match id and creation time via Moshi.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteConversationDto(
    val id: String,
    @Json(name = "match_id") val matchId: String,
    @Json(name = "created_at") val createdAt: String
)

/*
 * One reaction row: which profile put which emoji on which message.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteReactionDto(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "profile_id") val profileId: String,
    val emoji: String,
)

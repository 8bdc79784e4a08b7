/*
 * JSON body adding one emoji reaction by a profile to a message.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateReactionRequest(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "profile_id") val profileId: String,
    val emoji: String,
)

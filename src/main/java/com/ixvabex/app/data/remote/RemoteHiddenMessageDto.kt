/*
 * Holds one message identifier, which Moshi reads from JSON key message_id.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteHiddenMessageDto(
    @Json(name = "message_id") val messageId: String,
)

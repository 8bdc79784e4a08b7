/*
 * JSON body for sending a message to a conversation.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Omitted, messageType becomes text and replyToMessageId stays null.
 */
data class CreateMessageRequest(
    @Json(name = "conversation_id") val conversationId: String,
    @Json(name = "sender_profile_id") val senderProfileId: String,
    val body: String,
    @Json(name = "message_type") val messageType: String = "text",
    @Json(name = "reply_to_message_id") val replyToMessageId: String? = null,
)

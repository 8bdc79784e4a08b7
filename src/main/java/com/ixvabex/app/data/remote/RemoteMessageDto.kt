/*
 * Carries one conversation message, with its timestamps kept as raw strings.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * readAt must always be passed, though it may be null, unlike the defaulted messageType and
 * replyToMessageId.
 */
data class RemoteMessageDto(
    val id: String,
    @Json(name = "conversation_id") val conversationId: String,
    @Json(name = "sender_profile_id") val senderProfileId: String,
    val body: String,
    @Json(name = "message_type") val messageType: String = "text",
    @Json(name = "reply_to_message_id") val replyToMessageId: String? = null,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "read_at") val readAt: String?,
)

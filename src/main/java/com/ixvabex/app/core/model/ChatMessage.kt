/*
 * Immutable chat message record; only messageType, mediaUrl, reactions, replyToMessageId and
 * readAt have defaults, so every other field must be passed.
 */
package com.ixvabex.app.core.model

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderProfileId: String,
    val body: String,
    val messageType: String = "text",
    val mediaUrl: String? = null,
    val reactions: List<String> = emptyList(),
    val createdAt: String,
    val isMine: Boolean,
    val replyToMessageId: String? = null,
    val readAt: String? = null
)

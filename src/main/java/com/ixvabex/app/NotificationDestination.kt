/*
 * Builds a notification target from intent extras: a null intent or a missing or blank "type"
 * extra yields null, while the conversation, match and profile ids are copied as given and may
 * each be null.
 */
package com.ixvabex.app

import android.content.Intent

data class NotificationDestination(
    val type: String,
    val conversationId: String? = null,
    val matchId: String? = null,
    val profileId: String? = null,
) {
    companion object {
        fun fromIntent(intent: Intent?): NotificationDestination? {
            if (intent == null) return null
            val type = intent.getStringExtra("type").orEmpty()
            if (type.isBlank()) return null
            return NotificationDestination(
                type = type,
                conversationId = intent.getStringExtra("conversation_id"),
                matchId = intent.getStringExtra("match_id"),
                profileId = intent.getStringExtra("profile_id"),
            )
        }
    }
}

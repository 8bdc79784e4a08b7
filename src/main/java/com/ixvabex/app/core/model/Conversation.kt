/*
 * Immutable conversation entry pairing a Profile with summary fields; no field has a default.
 */
package com.ixvabex.app.core.model

data class Conversation(
    val id: String,
    val profile: Profile,
    val lastMessage: String,
    val timeLabel: String,
    val unreadCount: Int
)

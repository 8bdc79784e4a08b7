/*
 * Holds one notification entry; actorProfileId is optional and defaults to null.
 */
package com.ixvabex.app

data class NotificationItem(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val isRead: Boolean,
    val actorProfileId: String? = null,
)

/*
 * Carries one notification with a kind and an optional string-to-string payload.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * payload is nullable even though it defaults to an empty map.
 */
data class RemoteNotificationDto(
    val id: String,
    val kind: String,
    val payload: Map<String, String>? = emptyMap(),
    @Json(name = "read_at") val readAt: String? = null,
    @Json(name = "created_at") val createdAt: String,
)

package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/** Upsert de preferencias de notificación. */
data class UpsertNotificationPreferencesRequest(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "matches_enabled") val matchesEnabled: Boolean,
    @Json(name = "messages_enabled") val messagesEnabled: Boolean,
    @Json(name = "interests_enabled") val interestsEnabled: Boolean,
)

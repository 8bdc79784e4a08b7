/*
 * Carries the three notification toggles, each true unless a value is given when the object is
 * built.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteNotificationPreferencesDto(
    @Json(name = "matches_enabled") val matchesEnabled: Boolean = true,
    @Json(name = "messages_enabled") val messagesEnabled: Boolean = true,
    @Json(name = "interests_enabled") val interestsEnabled: Boolean = true,
)

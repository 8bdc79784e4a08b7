/*
 * Moshi body for registering a push token, where platform defaults to android.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class DeviceTokenRequest(
    @Json(name = "profile_id") val profileId: String,
    val token: String,
    val platform: String = "android",
    @Json(name = "app_version") val appVersion: String
)

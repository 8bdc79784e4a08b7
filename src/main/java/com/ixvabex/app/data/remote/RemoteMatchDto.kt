/*
 * Carries one match linking two profile ids, with status and creation time kept as raw strings.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteMatchDto(
    val id: String,
    @Json(name = "profile_a") val profileA: String,
    @Json(name = "profile_b") val profileB: String,
    val status: String,
    @Json(name = "created_at") val createdAt: String,
)

/*
 * Response record for one coro, renaming its snake_case keys. Its date, time, status and timestamp
 * stay unparsed strings, and capacity is its only number.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteCoroDto(
    val id: String,
    @param:Json(name = "creator_profile_id") val creatorProfileId: String,
    val name: String,
    @param:Json(name = "event_date") val eventDate: String,
    @param:Json(name = "start_time") val startTime: String,
    val description: String,
    val capacity: Int,
    val municipality: String,
    val province: String,
    val country: String,
    val status: String,
    @param:Json(name = "created_at") val createdAt: String,
)

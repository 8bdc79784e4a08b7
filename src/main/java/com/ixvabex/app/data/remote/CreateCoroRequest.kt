package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateCoroRequest(
    @Json(name = "creator_profile_id") val creatorProfileId: String,
    val name: String,
    @Json(name = "event_date") val eventDate: String,
    @Json(name = "start_time") val startTime: String,
    val description: String,
    val capacity: Int,
    val municipality: String,
    val province: String,
    val country: String = "República Dominicana",
)

package com.ixvabex.app.data.remote

import E4.i

data class CreateCoroRequest(
    @i(name = "creator_profile_id") val creatorProfileId: String,
    val name: String,
    @i(name = "event_date") val eventDate: String,
    @i(name = "start_time") val startTime: String,
    val description: String,
    val capacity: Int,
    val municipality: String,
    val province: String,
    val country: String = "República Dominicana",
)

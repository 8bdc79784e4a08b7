package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CallNotificationRequest(
    @Json(name = "p_conversation_id") val conversationId: String,
    @Json(name = "p_call_id") val callId: String,
    @Json(name = "p_kind") val kind: String,
)

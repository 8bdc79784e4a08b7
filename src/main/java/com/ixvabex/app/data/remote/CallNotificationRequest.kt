package com.ixvabex.app.data.remote

import E4.i

data class CallNotificationRequest(
    @i(name = "p_conversation_id") val conversationId: String,
    @i(name = "p_call_id") val callId: String,
    @i(name = "p_kind") val kind: String,
)

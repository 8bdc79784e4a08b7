package com.ixvabex.app.data.remote

import E4.i

/**
 * Links one message to one profile; neither id is checked here.
 */
data class CreateHiddenMessageRequest(
    @param:i(name = "message_id") val messageId: String,
    @param:i(name = "profile_id") val profileId: String,
)

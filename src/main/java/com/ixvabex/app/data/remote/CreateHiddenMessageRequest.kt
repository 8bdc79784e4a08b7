/*
 * Request body linking a message and a profile by id, under snake_case JSON keys.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateHiddenMessageRequest(
    @param:Json(name = "message_id") val messageId: String,
    @param:Json(name = "profile_id") val profileId: String,
)

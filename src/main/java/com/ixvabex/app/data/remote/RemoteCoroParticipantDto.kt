/*
 * Membership row linking a profile to a coro, with the join time kept as an unparsed string.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteCoroParticipantDto(
    @param:Json(name = "coro_id") val coroId: String,
    @param:Json(name = "profile_id") val profileId: String,
    @param:Json(name = "joined_at") val joinedAt: String,
)

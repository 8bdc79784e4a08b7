package com.ixvabex.app.data.remote

import E4.i

/**
 * Links one profile to one coro; joinedAt stays an unparsed string.
 */
data class RemoteCoroParticipantDto(
    @param:i(name = "coro_id") val coroId: String,
    @param:i(name = "profile_id") val profileId: String,
    @param:i(name = "joined_at") val joinedAt: String,
)

package com.ixvabex.app.data.remote

import E4.i

/**
 * Order matters: swapping the two ids reverses who follows whom; equal ids are allowed.
 */
data class FollowRequest(
    @param:i(name = "follower_profile_id") val followerProfileId: String,
    @param:i(name = "followed_profile_id") val followedProfileId: String,
)

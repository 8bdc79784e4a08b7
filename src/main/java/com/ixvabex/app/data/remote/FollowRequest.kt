/*
 * Request body for a follow; the follower id comes first, and swapping the two ids reverses who
 * follows whom.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class FollowRequest(
    @param:Json(name = "follower_profile_id") val followerProfileId: String,
    @param:Json(name = "followed_profile_id") val followedProfileId: String,
)

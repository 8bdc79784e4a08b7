/*
 * Moshi JSON body sending profile IDs under the key p_profile_ids.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class AccessibleProfileCardsRequest(
    @Json(name = "p_profile_ids") val profileIds: List<String>,
)

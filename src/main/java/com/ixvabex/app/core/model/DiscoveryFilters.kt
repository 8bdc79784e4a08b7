/*
 * Immutable discovery search criteria; defaults allow ages 18 to 45 within 50 km, with the other
 * filters unset.
 */
package com.ixvabex.app.core.model

data class DiscoveryFilters(
    val minAge: Int = 18,
    val maxAge: Int = 45,
    val province: String? = null,
    val verifiedOnly: Boolean = false,
    val maxDistanceKm: Int = 50,
    val gender: String? = null,
    val intent: String? = null,
    val interest: String? = null
)

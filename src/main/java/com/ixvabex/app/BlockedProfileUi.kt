/*
 * Holds the id, name and province shown for one blocked profile.
 */
package com.ixvabex.app

data class BlockedProfileUi(
    val id: String,
    val name: String,
    val province: String,
)

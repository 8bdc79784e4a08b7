/*
 * Immutable user data with six fields, all required because none has a default.
 */
package com.ixvabex.app.core.model

data class CurrentUser(
    val name: String,
    val age: Int,
    val province: String,
    val bio: String,
    val imageUrl: String,
    val interests: List<String>
)

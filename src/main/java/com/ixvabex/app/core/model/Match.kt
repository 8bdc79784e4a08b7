package com.ixvabex.app.core.model

data class Match(
    val id: String,
    val profile: Profile,
    val createdLabel: String
)

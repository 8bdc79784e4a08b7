package com.ixvabex.app.data.remote

/**
 * Body of both sign-up and the password grant; GoTrue reads the same two keys for each.
 */
data class SupabaseAuthRequest(
    val email: String,
    val password: String
)

/*
 * Holds the single email address sent as a recovery request body.
 */
package com.ixvabex.app.data.remote

data class SupabaseRecoverRequest(
    val email: String
)

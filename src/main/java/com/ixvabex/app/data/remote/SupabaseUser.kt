/*
 * User identity from auth replies; id is non-null, email may be null.
 */
package com.ixvabex.app.data.remote

data class SupabaseUser(
    val id: String,
    val email: String?
)

/*
 * Request body for a phone number; create_user defaults to true unless overridden.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class SupabasePhoneOtpRequest(
    val phone: String,
    @Json(name = "create_user") val createUser: Boolean = true
)

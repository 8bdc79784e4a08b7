/*
 * Request body pairing a phone number with a code; type defaults to sms.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class SupabaseOtpVerifyRequest(
    val phone: String,
    val token: String,
    @Json(name = "type") val type: String = "sms"
)

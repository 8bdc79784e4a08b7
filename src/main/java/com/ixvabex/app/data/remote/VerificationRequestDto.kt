/*
 * Holds a verification request's status; evidencePath, mapped from evidence_path, may be null.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class VerificationRequestDto(
    val id: String,
    val status: String,
    @Json(name = "evidence_path") val evidencePath: String?,
)

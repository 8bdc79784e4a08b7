/*
 * Plain interest record of three strings whose names match the JSON keys directly.
 */
package com.ixvabex.app.data.remote

data class RemoteInterestDto(
    val id: String,
    val slug: String,
    val label: String,
)

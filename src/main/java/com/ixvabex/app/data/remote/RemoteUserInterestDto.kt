/*
 * Shapes of the nested user-interests embed that Moshi reads from a profile query's JSON.
 */
package com.ixvabex.app.data.remote

/**
 * One embedded user_interests row; `interest` is the interests row renamed by the select
 * (interest:interests(label)), null when the embed finds none.
 */
data class RemoteUserInterestDto(
    val interest: RemoteInterestLabelDto? = null,
)

/**
 * Only the label column is selected from the interests row.
 */
data class RemoteInterestLabelDto(
    val label: String,
)

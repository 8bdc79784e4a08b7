/*
 * Files blocks and reports against other profiles for the signed-in user. Each call checks the
 * session, looks up the user's own profile id with a separate request, and then sends the write
 * with a bearer token. A missing session or profile throws IllegalStateException.
 */
package com.ixvabex.app.data.repository

import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.remote.CreateBlockRequest
import com.ixvabex.app.data.remote.CreateReportRequest
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.session.SessionManager

class SafetyRepository(private val api: SupabaseApi) {
    /**
     * Each block makes two requests: the own-profile lookup, then the create.
     */
    suspend fun block(profileId: String) {
        val session = requireSession()
        api.createBlock(
            authorization = "Bearer ${session.accessToken}",
            request = CreateBlockRequest(
                blockerProfileId = ownProfileId(session.accessToken),
                blockedProfileId = profileId,
            ),
        )
    }

    /**
     * Null or whitespace-only details send an empty evidence map, never null.
     */
    suspend fun report(profileId: String, reason: String, evidenceDetails: String? = null) {
        val session = requireSession()
        // Only non-blank details are sent, capped at 1000 characters.
        val evidence = evidenceDetails
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { mapOf("details" to it.take(1000)) }
            ?: emptyMap()
        api.createReport(
            authorization = "Bearer ${session.accessToken}",
            request = CreateReportRequest(
                reporterProfileId = ownProfileId(session.accessToken),
                reportedProfileId = profileId,
                reason = reason,
                evidence = evidence,
            ),
        )
    }

    /**
     * Filters by the session's user id, not the token; an empty result means no profile exists
     * yet.
     */
    private suspend fun ownProfileId(token: String): String {
        val userId = SessionManager.current?.userId
            ?: throw IllegalStateException("No hay sesión activa.")
        // "eq." is the equality filter prefix expected by the REST query.
        return api.fetchOwnProfile(
            authorization = "Bearer $token",
            authUserId = "eq.$userId",
        ).firstOrNull()?.id
            ?: throw IllegalStateException("Completa tu perfil antes de usar esta opción.")
    }

    /**
     * Runs before any request, so a missing session fails without network calls.
     */
    private fun requireSession(): UserSession = SessionManager.current
        ?: throw IllegalStateException("No hay una sesión activa.")
}

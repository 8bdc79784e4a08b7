/*
 * Turns Supabase auth calls (email sign-in and sign-up, phone OTP, token refresh) into Result
 * values, so errors and a missing api end up as Result.failure with Spanish messages rather than
 * thrown exceptions. The three session-returning sign-in paths share authenticate, while refresh
 * and requestPhoneOtp run their own runCatching. Each newly built UserSession is passed to
 * SessionManager.open before it is returned.
 */
package com.ixvabex.app.data.repository

import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseAuthRequest
import com.ixvabex.app.data.remote.SupabaseAuthResponse
import com.ixvabex.app.data.remote.SupabaseOtpVerifyRequest
import com.ixvabex.app.data.remote.SupabasePhoneOtpRequest
import com.ixvabex.app.data.remote.SupabaseRefreshRequest
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.app.domain.repository.AuthRepository

/**
 * A null api makes every network call fail with the not-configured error.
 */
class SupabaseAuthRepository(
    private val api: SupabaseApi?
) : AuthRepository {
    override suspend fun signIn(email: String, password: String): Result<UserSession> {
        return authenticate {
            api?.signIn(request = SupabaseAuthRequest(email = email, password = password))
        }
    }

    override suspend fun signUp(email: String, password: String): Result<UserSession> {
        return authenticate {
            api?.signUp(SupabaseAuthRequest(email = email, password = password))
        }
    }

    /**
     * Only the HTTP status is checked and the body is ignored; a session comes later from
     * verifyPhoneOtp.
     */
    override suspend fun requestPhoneOtp(phone: String) = runCatching {
        val response = api?.requestPhoneOtp(SupabasePhoneOtpRequest(phone = phone))
            ?: error("Supabase todavía no está configurado.")
        if (!response.isSuccessful) error("No se pudo enviar el código SMS.")
    }

    override suspend fun verifyPhoneOtp(phone: String, token: String): Result<UserSession> {
        return authenticate {
            api?.verifyPhoneOtp(SupabaseOtpVerifyRequest(phone = phone, token = token))
        }
    }

    /**
     * Checks run in order: a null response means no api, then a missing access token is reported
     * as pending email confirmation, then a missing user fails. SessionManager.open runs only when
     * all three pass.
     */
    private suspend fun authenticate(
        request: suspend () -> SupabaseAuthResponse?
    ): Result<UserSession> {
        return runCatching {
            val response = request() ?: error("Supabase todavía no está configurado.")
            val accessToken = response.accessToken
                ?: error("La cuenta necesita confirmación de correo.")
            val user = response.user
                ?: error("Supabase no devolvió el usuario autenticado.")
            UserSession(
                accessToken = accessToken,
                userId = user.id,
                email = user.email,
                refreshToken = response.refreshToken
            ).also(SessionManager::open)
        }
    }

    /**
     * The early return for a missing refresh token skips SessionManager.open.
     */
    suspend fun refresh(session: UserSession): Result<UserSession> {
        return runCatching {
            // Without a refresh token the current session is kept as it is.
            val token = session.refreshToken ?: return Result.success(session)
            val response = api?.refreshSession(request = SupabaseRefreshRequest(token))
                ?: error("Supabase todavía no está configurado.")
            // Fields the response omits fall back to the old session, so an unrotated refresh
            // token is kept; only a missing access token fails.
            UserSession(
                accessToken = response.accessToken ?: error("La sesión caducó."),
                userId = response.user?.id ?: session.userId,
                email = response.user?.email ?: session.email,
                refreshToken = response.refreshToken ?: token
            ).also(SessionManager::open)
        }
    }
}

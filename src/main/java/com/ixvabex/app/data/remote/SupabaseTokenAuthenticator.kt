/*
 * Answers OkHttp authentication challenges by returning a rebuilt request to retry, or null to
 * give up. It reads and writes the shared session in SessionManager. A request sent with an
 * outdated token is retried with the current one. Otherwise the refresh token is exchanged for a
 * new session through a separately built client, and that session is stored before the retry. A
 * marker header on every retry limits each request to one retry.
 */
package com.ixvabex.app.data.remote

import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.session.SessionManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class SupabaseTokenAuthenticator(
    private val baseUrl: String,
    private val anonKey: String
) : Authenticator {
    private val refreshLock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // The marker means this request already failed once after a retry, so null stops OkHttp
        // from looping.
        if (response.request.header(RETRY_HEADER) != null) {
            return null
        }
        val requestToken = response.request.header("Authorization") ?: return null
        val session = SessionManager.current ?: return null
        // Another caller already replaced the session since this request was sent, so retry with
        // its token instead of refreshing.
        if (requestToken != "Bearer ${session.accessToken}") {
            return response.request.newBuilder()
                .header("Authorization", "Bearer ${session.accessToken}")
                .header(RETRY_HEADER, "1")
                .build()
        }

        val sessionRefreshToken = session.refreshToken ?: return null
        // Only one thread refreshes at a time. The session is read again inside the lock so
        // waiting threads reuse a token just stored.
        synchronized(refreshLock) {
            val latest = SessionManager.current ?: return null
            if (latest.accessToken != session.accessToken) {
                return response.request.newBuilder()
                    .header("Authorization", "Bearer ${latest.accessToken}")
                    .header(RETRY_HEADER, "1")
                    .build()
            }

            val refreshResult = runCatching {
                runBlocking {
                    createRefreshApi().refreshSession(
                        request = SupabaseRefreshRequest(latest.refreshToken ?: sessionRefreshToken)
                    )
                }
            }
            val refreshed = refreshResult.getOrNull()
            val refreshError = refreshResult.exceptionOrNull()
            if (refreshed == null && refreshError is HttpException) {
                val statusCode = refreshError.code()
                // A client error means the refresh token was rejected, so the session ends.
                if (statusCode in 400..499) {
                    SessionManager.close()
                }
            }
            val accessToken = refreshed?.accessToken ?: return null
            // Missing reply fields fall back to the previous session, so a reply without a user
            // keeps the old id and email.
            val userId = refreshed.user?.id ?: latest.userId
            val email = refreshed.user?.email ?: latest.email
            val newRefreshToken = refreshed.refreshToken ?: sessionRefreshToken
            val updatedSession = UserSession(
                accessToken = accessToken,
                userId = userId,
                email = email,
                refreshToken = newRefreshToken
            )
            SessionManager.open(updatedSession)
            return response.request.newBuilder()
                .header("Authorization", "Bearer $accessToken")
                .header(RETRY_HEADER, "1")
                .build()
        }
    }

    private fun createRefreshApi(): SupabaseApi {
        // This client has no authenticator, so a 401 from the refresh call cannot re-enter this
        // class.
        val refreshClient = OkHttpClient.Builder()
            .addInterceptor(SupabaseHeadersInterceptor(anonKey))
            .build()
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(refreshClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SupabaseApi::class.java)
    }

    private companion object {
        const val RETRY_HEADER = "X-Ixvabex-Auth-Retry"
    }
}

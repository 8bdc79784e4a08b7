/*
 * Defines authentication operations: email sign-in and sign-up, plus a two-step phone login where
 * a requested OTP is then verified into a UserSession.
 */
package com.ixvabex.app.domain.repository

import com.ixvabex.app.core.model.UserSession

interface AuthRepository {
    suspend fun signIn(email: String, password: String): Result<UserSession>
    suspend fun signUp(email: String, password: String): Result<UserSession>
    suspend fun requestPhoneOtp(phone: String): Result<Unit>
    suspend fun verifyPhoneOtp(phone: String, token: String): Result<UserSession>
}

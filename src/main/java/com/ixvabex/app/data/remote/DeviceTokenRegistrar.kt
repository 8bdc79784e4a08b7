/*
 * Registers and removes this device's push token for the signed-in user's profile on the server.
 * It also keeps a local copy for each user, so that unregister knows which token to delete. Both
 * calls take the current session and look up the profile id before they reach the server. register
 * saves the local copy only after the server call returns, and unregister clears it only after a
 * successful response.
 */
package com.ixvabex.app.data.remote

import android.content.Context
import com.ixvabex.app.data.session.SecureDeviceTokenStore
import com.ixvabex.app.data.session.SessionManager

object DeviceTokenRegistrar {

    suspend fun register(
        context: Context,
        api: SupabaseApi,
        token: String
    ) {
        // Blank tokens are dropped without any server call.
        if (token.isBlank()) return

        val session = SessionManager.current ?: return
        val ownProfileId = api.fetchOwnProfile(
            authorization = "Bearer ${session.accessToken}",
            authUserId = "eq.${session.userId}"
        ).firstOrNull()?.id ?: return

        api.registerDeviceToken(
            authorization = "Bearer ${session.accessToken}",
            request = DeviceTokenRequest(
                profileId = ownProfileId,
                token = token,
                appVersion = "0.1.0"
            )
        )
        SecureDeviceTokenStore(context).save(session.userId, token)
    }

    suspend fun unregister(context: Context, api: SupabaseApi) {
        val session = SessionManager.current ?: return
        val token = SecureDeviceTokenStore(context).read(session.userId) ?: return
        val ownProfileId = api.fetchOwnProfile(
            authorization = "Bearer ${session.accessToken}",
            authUserId = "eq.${session.userId}"
        ).firstOrNull()?.id ?: return
        val response = api.deleteDeviceToken(
            authorization = "Bearer ${session.accessToken}",
            profileId = "eq.$ownProfileId",
            token = "eq.$token"
        )
        // A rejected delete throws IllegalStateException, so the stored token stays for a later
        // retry.
        check(response.isSuccessful) { "Supabase rechazó el cierre del token de notificaciones." }
        SecureDeviceTokenStore(context).clear(session.userId)
    }

    fun clearLocal(context: Context, userId: String) {
        SecureDeviceTokenStore(context).clear(userId)
    }
}

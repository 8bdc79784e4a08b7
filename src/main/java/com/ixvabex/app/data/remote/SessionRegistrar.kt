/*
 * Calls two server functions using the current access token and this install's device id. Both do
 * nothing when there is no session, and both throw when the server refuses the call.
 */
package com.ixvabex.app.data.remote

import android.content.Context
import com.ixvabex.app.data.session.SessionManager
import java.util.UUID

/**
 * Records this device's session on the server at start and removes it at sign-out. The device is
 * named by an id made once per install, so revoke removes the same row register wrote.
 */
object SessionRegistrar {

    suspend fun register(context: Context, api: SupabaseApi) {
        // Without a session, the function returns without sending a request.
        val session = SessionManager.current ?: return
        val response = api.registerCurrentSession(
            authorization = "Bearer ${session.accessToken}",
            request = mapOf(
                "p_device_id" to deviceId(context),
                "p_platform" to "android"
            )
        )
        // A refused registration throws an IllegalStateException that carries the message shown
        // here.
        check(response.isSuccessful) { "Supabase rechazó el registro de la sesión." }
    }

    suspend fun revoke(context: Context, api: SupabaseApi) {
        val session = SessionManager.current ?: return
        val response = api.revokeCurrentSession(
            authorization = "Bearer ${session.accessToken}",
            request = mapOf("p_device_id" to deviceId(context))
        )
        check(response.isSuccessful) { "Supabase rechazó el cierre de la sesión." }
    }

    /**
     * The id is kept in its own preferences file, apart from the session store, which clears only
     * its own file.
     */
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("ixvabex_device", Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is on disk before the request that uses it is
        // sent.
        prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        return id
    }

    private const val KEY_DEVICE_ID = "device_id"
}

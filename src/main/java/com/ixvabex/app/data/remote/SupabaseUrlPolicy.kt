package com.ixvabex.app.data.remote

internal object SupabaseUrlPolicy {
    fun isSecure(url: String): Boolean {
        return url.trim().startsWith("https://", ignoreCase = true)
    }
}

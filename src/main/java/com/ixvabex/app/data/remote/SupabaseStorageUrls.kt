package com.ixvabex.app.data.remote

/**
 * Construye la URL absoluta de Storage a partir de una ruta firmada,
 * p.ej. `/object/sign/myBucket/path?token=...` → `/storage/v1/object/sign/...`.
 */
object SupabaseStorageUrls {
    fun resolve(signedPath: String): String {
        val raw = signedPath.trim()
        // Blank or already absolute URLs are returned trimmed but otherwise unchanged.
        if (raw.isBlank() || raw.startsWith("http://") || raw.startsWith("https://")) {
            return raw
        }
        val base = "https://project.supabase.example".trimEnd('/')
        val storageV1Prefix = "/storage/v1"
        return when {
            raw.startsWith("$storageV1Prefix/") -> "$base${raw}"
            // The prefix is inserted here, e.g. "/object/sign/b/p" becomes base +
            // "/storage/v1/object/sign/b/p".
            raw.startsWith("/object/") -> "$base$storageV1Prefix$raw"
            else -> "$base$storageV1Prefix/${raw.trimStart('/')}"
        }
    }
}

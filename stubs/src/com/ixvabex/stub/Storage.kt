// Stand-in for the Supabase project the app talks to (tests and the start command only): Storage (storage/v1)
// and the update host. Objects kept in memory by bucket/path, written only under the owner's profile id,
// signed URLs with an expiry that serve the bytes without other credentials; and updates.example serving
// stubs/updates/ (update.json and the files it names).
package com.ixvabex.stub

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class Storage {
    /** [uploader]: the user id Storage records as the object's owner, who may delete it (even once their profile is gone). */
    class StoredObject(val bytes: ByteArray, val contentType: String, val uploader: String? = null)
    private class Signature(val key: String, val expiresAt: Instant)

    val objects = HashMap<String, StoredObject>()
    private val signatures = HashMap<String, Signature>()
    private val random = SecureRandom()

    fun reset() {
        objects.clear()
        signatures.clear()
    }

    fun handle(call: Call, userId: String, path: List<String>): MockResponse {
        val me = SupabaseStandIn.store.profileIdOf(userId)
        val signing = path.getOrNull(1) == "sign"
        val location = path.drop(if (signing) 2 else 1)
        val bucket = location.firstOrNull()
        val objectPath = location.drop(1).joinToString("/")
        if (path.firstOrNull() != "object" || bucket == null || objectPath.isEmpty()) throw HttpError(400, "Invalid object path")
        if (bucket !in BUCKETS) throw HttpError(404, "Bucket not found")
        val key = "$bucket/$objectPath"
        val owner = objectPath.substringBefore('/')
        return when {
            signing && call.method == "POST" -> {
                if (!canRead(bucket, objectPath, me)) throw HttpError(403, "new row violates row-level security policy")
                if (key !in objects) throw HttpError(404, "Object not found")
                val expiresIn = ((call.json() as? Map<*, *>)?.get("expiresIn") as? Number)?.toLong()
                    ?: throw HttpError(400, "expiresIn is required")
                // The token is random and lives only in this map until reset. Supabase Storage
                // instead signs a JWT that needs no stored record.
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
                signatures[token] = Signature(key, Instant.now().plusSeconds(expiresIn))
                json(200, mapOf("signedURL" to "/object/sign${encode(key)}?token=$token"))
            }
            signing -> throw HttpError(405, "Método no permitido")
            (me == null || owner != me) && !(call.method == "DELETE" && objects[key]?.uploader == userId) -> throw HttpError(403, "new row violates row-level security policy")
            // Both PUT and POST overwrite an existing object, whereas Supabase Storage refuses a
            // POST to a taken path unless x-upsert is true. A plain GET by the owner falls through
            // to 405 here, though the real service serves such downloads.
            call.method == "PUT" || call.method == "POST" -> {
                objects[key] = StoredObject(call.body, call.header("Content-Type") ?: "application/octet-stream", userId)
                json(200, mapOf("Key" to key))
            }
            call.method == "DELETE" -> {
                objects.remove(key) ?: throw HttpError(404, "Object not found")
                json(200, mapOf("message" to "Successfully deleted"))
            }
            else -> throw HttpError(405, "Método no permitido")
        }
    }

    /** Profile photos are for every signed-in user; chat images for both sides of the conversation in the path. */
    private fun canRead(bucket: String, objectPath: String, me: String?): Boolean {
        if (me == null) return false
        val segments = objectPath.split('/')
        return when (bucket) {
            "profile-photos" -> true
            "chat-images" -> segments[0] == me || me in SupabaseStandIn.store.participants(segments.getOrNull(1))
            else -> segments[0] == me
        }
    }

    /** GET [storage/v1/]object/sign/<bucket>/<path>?token=…: the bytes, while the token is valid for that object. */
    fun serveSigned(call: Call, path: List<String>): MockResponse {
        val key = path.dropWhile { it != "sign" }.drop(1).joinToString("/")
        val signature = signatures[call.url.queryParameter("token")]
        if (signature == null || signature.key != key) throw HttpError(400, "InvalidJWT: invalid signature")
        if (Instant.now().isAfter(signature.expiresAt)) throw HttpError(400, "InvalidJWT: jwt expired")
        val stored = objects[key] ?: throw HttpError(404, "Object not found")
        return MockResponse().setHeader("Content-Type", stored.contentType).setBody(Buffer().write(stored.bytes))
    }

    /** Every object whose path starts with the profile's id, in any bucket. */
    fun deleteOwnedBy(profileId: String) {
        objects.keys.removeIf { it.substringAfter('/').substringBefore('/') == profileId }
    }

    /** updates.example: the files of stubs/updates/ (the working directory is the project's). */
    fun serveUpdateFile(path: List<String>): MockResponse {
        val file = File("stubs/updates", path.joinToString("/"))
        if (path.isEmpty() || ".." in path || !file.isFile) throw HttpError(404, "Not found")
        val type = if (file.name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun encode(key: String): String = HttpUrl.Builder().scheme("https").host("h").addPathSegments(key).build().encodedPath

    private companion object {
        val BUCKETS = setOf("profile-photos", "verification-evidence", "chat-images")
    }
}

/*
 * Each public call builds the Bearer header from SessionManager's current session, resolves the
 * user's profile id, and then talks to PostgREST or Storage through SupabaseApi. Rows arrive as
 * RemoteMessageDto and are turned into ChatMessage by toChatMessage, which marks the user's own
 * messages and signs image paths. Signed image URLs are cached, keyed by storage path, in a
 * companion map shared by every instance. Filters are passed in PostgREST form, such as eq.x,
 * neq.x and in.(a,b).
 */
package com.ixvabex.app.data.repository

import android.content.Context
import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.data.remote.CreateMessageRequest
import com.ixvabex.app.data.remote.CreateReactionRequest
import com.ixvabex.app.data.remote.RemoteMessageDto
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Messages, read marks, images and reactions of one signed-in user's conversations. Every call
 * needs an open session and the user's own profile, or throws with a message to show.
 */
class RemoteChatRepository(
    private val api: SupabaseApi,
    context: Context,
) {
    /**
     * The profile id is stored after the first successful lookup, and this class never resets it.
     */
    private var ownProfileId: String? = null

    /**
     * A conversation with no messages returns an empty list without a reactions request.
     */
    suspend fun loadMessages(conversationId: String): List<ChatMessage> {
        val authorization = authorization()
        val me = ownProfileId(authorization)
        val messages = api.fetchMessages(authorization = authorization, conversationId = "eq.$conversationId")
        if (messages.isEmpty()) return emptyList()
        // One request for the reactions of the whole page rather than one per message.
        val reactions = api.fetchReactions(
            authorization = authorization,
            messageId = "in.(${messages.joinToString(",") { it.id }})"
        )
        // Only the user's own reactions: the chat toggles an emoji off when it is in the list, and
        // only the user's own reaction can be removed.
        val myReactions = reactions.filter { it.profileId == me }.groupBy({ it.messageId }, { it.emoji })
        // Example: for ids a and b the reactions filter is in.(a,b). If the user reacted 👍 on a,
        // message a gets [👍] and message b gets an empty list through orEmpty. Image URLs are
        // signed here, one message at a time.
        return messages.map { message ->
            message.toChatMessage(me, authorization, myReactions[message.id].orEmpty())
        }
    }

    /**
     * Marks the other participant's unread messages of the conversation as read now.
     */
    suspend fun markRead(conversationId: String) {
        val authorization = authorization()
        val me = ownProfileId(authorization)
        // The neq filter leaves the user's own messages unchanged. read_at is an ISO-8601 UTC
        // instant, produced by Instant.toString.
        val response = api.markMessagesRead(
            authorization = authorization,
            conversationId = "eq.$conversationId",
            senderProfileId = "neq.$me",
            request = mapOf("read_at" to Instant.now().toString())
        )
        // A refused update throws with the message shown here.
        check(response.isSuccessful) { "No se pudieron marcar los mensajes como leídos." }
    }

    // originReceivableLikeId: the chat passes the conversation id here too; a message row only
    // refers to its conversation, so it is not sent.
    suspend fun sendMessage(
        conversationId: String,
        originReceivableLikeId: String?,
        body: String,
        replyToMessageId: String?,
    ): ChatMessage {
        val authorization = authorization()
        val me = ownProfileId(authorization)
        // The insert answers with the created rows, so the returned message carries the server's
        // id and time. An empty answer throws.
        val created = api.createMessage(
            authorization = authorization,
            request = CreateMessageRequest(
                conversationId = conversationId,
                senderProfileId = me,
                body = body,
                replyToMessageId = replyToMessageId
            )
        ).firstOrNull() ?: error("No se pudo enviar el mensaje.")
        // A new message has no reactions yet, and a text message needs no signing.
        return created.toChatMessage(me, authorization, emptyList())
    }

    /**
     * Uploads the image under the user's own folder of the chat bucket, then sends an "image"
     * message whose body is the stored path; readers get a signed URL for it.
     */
    suspend fun sendImageMessage(
        conversationId: String,
        originReceivableLikeId: String?,
        imageBytes: ByteArray,
        mimeType: String,
    ): ChatMessage {
        val authorization = authorization()
        val me = ownProfileId(authorization)
        // Example: image/jpeg gives jpg and image/png gives png; any other subtype is used as it
        // is.
        val extension = mimeType.substringAfter('/').replace("jpeg", "jpg")
        // The path starts with the user's profile id, so the file lands in that user's folder. The
        // millisecond time and a random UUID keep two uploads apart.
        val path = "$me/$conversationId/${System.currentTimeMillis()}_${UUID.randomUUID()}.$extension"
        val upload = api.uploadProfilePhoto(
            authorization = authorization,
            bucket = CHAT_BUCKET,
            path = path,
            body = imageBytes.toRequestBody(mimeType.toMediaType())
        )
        check(upload.isSuccessful) { "No se pudo subir la imagen." }
        // The message row is inserted only after the upload has succeeded, and its body is the
        // storage path, not a URL.
        val created = api.createMessage(
            authorization = authorization,
            request = CreateMessageRequest(
                conversationId = conversationId,
                senderProfileId = me,
                body = path,
                messageType = "image"
            )
        ).firstOrNull() ?: error("No se pudo enviar la imagen.")
        return created.toChatMessage(me, authorization, emptyList())
    }

    suspend fun addReaction(messageId: String, emoji: String) {
        val authorization = authorization()
        // The reaction row carries the user's profile id, which is the same id removeReaction
        // filters on.
        api.createReaction(
            authorization = authorization,
            request = CreateReactionRequest(messageId = messageId, profileId = ownProfileId(authorization), emoji = emoji)
        )
    }

    suspend fun removeReaction(messageId: String, emoji: String) {
        val authorization = authorization()
        // All three filters must match, so only this user's copy of that emoji on that message is
        // deleted.
        val response = api.deleteReaction(
            authorization = authorization,
            messageId = "eq.$messageId",
            profileId = "eq.${ownProfileId(authorization)}",
            emoji = "eq.$emoji"
        )
        check(response.isSuccessful) { "No se pudo quitar la reacción." }
    }

    /**
     * isMine compares the sender with the user's profile id, not with the auth user id.
     */
    private suspend fun RemoteMessageDto.toChatMessage(
        me: String,
        authorization: String,
        reactions: List<String>,
    ): ChatMessage = ChatMessage(
        id = id,
        conversationId = conversationId,
        senderProfileId = senderProfileId,
        body = body,
        messageType = messageType,
        // An image that can't be signed shows without its picture rather than failing the list.
        mediaUrl = if (messageType == "image") runCatching { signedImageUrl(authorization, body) }.getOrNull() else null,
        reactions = reactions,
        createdAt = createdAt,
        isMine = senderProfileId == me,
        replyToMessageId = replyToMessageId,
        readAt = readAt
    )

    /**
     * The chat reloads every few seconds; a URL signed earlier is reused while it has more than a
     * few minutes left, so images are not re-signed and re-downloaded on each reload.
     */
    private suspend fun signedImageUrl(authorization: String, path: String): String {
        val now = System.currentTimeMillis()
        // Example: a URL stored with an expiry 60 minutes ahead is reused until minute 55. After
        // that it is signed again.
        signedUrls[path]?.takeIf { it.second > now + REUSE_MARGIN_MS }?.let { return it.first }
        val signed = api.createSignedUrl(authorization, CHAT_BUCKET, path).signedUrl
        // Storage answers with a path relative to the host, as for profile photos.
        val url = if (signed.startsWith("http")) signed else "${SupabaseApiFactory.baseUrl}$signed"
        // The expiry is counted from the moment of signing on the device clock.
        signedUrls[path] = url to now + SIGNED_URL_TTL_MS
        return url
    }

    /**
     * Throws when no one is signed in, before any request is made.
     */
    private fun authorization(): String {
        val session = SessionManager.current ?: error("No hay una sesión activa.")
        return "Bearer ${session.accessToken}"
    }

    private suspend fun ownProfileId(authorization: String): String {
        // Once the id is stored, later calls skip the profile lookup.
        ownProfileId?.let { return it }
        val userId = SessionManager.current?.userId ?: error("No hay una sesión activa.")
        // Looks up the profile row by auth user id. When none exists, the call fails with a
        // message asking the user to complete a profile.
        return api.fetchOwnProfile(authorization = authorization, authUserId = "eq.$userId")
            .firstOrNull()
            ?.id
            ?.also { ownProfileId = it }
            ?: error("Completa tu perfil antes de chatear.")
    }

    private companion object {
        const val CHAT_BUCKET = "chat-images"
        // SignedUrlRequest's default lifetime (one hour), and the margin under which it is renewed.
        const val SIGNED_URL_TTL_MS = 3_600_000L
        const val REUSE_MARGIN_MS = 300_000L
        /**
         * The cache is static, so it outlives repository instances, and a path signed for one chat
         * screen is reused by the next.
         */
        val signedUrls = ConcurrentHashMap<String, Pair<String, Long>>()
    }
}

/*
 * Uploads one image to a conversation through the remote chat repository. On success the created
 * message is appended to the shared message list, and on failure the exception's message or a
 * fallback text is written to the error state.
 */
package com.ixvabex.app.feature.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.core.model.Conversation
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.repository.RemoteChatRepository

private class SendImageTask(
    private val api: SupabaseApi,
    private val context: Context,
    private val conversation: Conversation,
    private val uri: Uri,
    private val error: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val sending: MutableState<Boolean>
) {
    suspend fun run() {
        val created = runCatching {
            RemoteChatRepository(api, context).sendImage(conversation.id, uri)
        }.onFailure { error.value = it.message ?: "No se pudo enviar la imagen." }.getOrNull()
        // A failed upload leaves created null, so the message list is left unchanged.
        if (created != null) {
            messages.value = messages.value + created
        }
        // This runs after success and after failure alike, so the sending flag is always cleared
        // once run returns.
        sending.value = false
    }
}

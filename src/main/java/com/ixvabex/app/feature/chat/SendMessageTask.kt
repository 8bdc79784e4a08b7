/*
 * Sends a text message, optionally as a reply, through the remote chat repository. On success it
 * appends the message to the shared list and resets the draft and the reply target. The sending
 * flag is cleared in every case.
 */
package com.ixvabex.app.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.core.model.Conversation
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.repository.RemoteChatRepository

private class SendMessageTask(
    private val api: SupabaseApi?,
    private val context: Context,
    private val conversation: Conversation,
    private val body: String,
    private val replyingTo: MutableState<ChatMessage?>,
    private val error: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>
) {
    suspend fun run() {
        // With a null api nothing is sent and no error is written, so created stays null and only
        // the sending flag is reset.
        val created = api?.let { supabaseApi ->
            runCatching {
                RemoteChatRepository(supabaseApi, context).sendMessage(conversation.id, conversation.id, body, replyingTo.value?.id)
            }.onFailure { error.value = it.message ?: "No se pudo enviar el mensaje." }.getOrNull()
        }
        // The draft and the reply target are cleared only after a successful send, so a failure
        // keeps both.
        if (created != null) {
            messages.value = messages.value + created
            draft.value = ""
            replyingTo.value = null
        }
        sending.value = false
    }
}

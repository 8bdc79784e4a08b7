/*
 * Fetches a conversation's messages from the remote repository and replaces the whole shared
 * message list with the result.
 */
package com.ixvabex.app.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.core.model.Conversation
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.repository.RemoteChatRepository

private class InitialMessagesLoader(
    private val api: SupabaseApi,
    private val context: Context,
    private val conversation: Conversation,
    private val messages: MutableState<List<ChatMessage>>
) {
    suspend fun load() {
        val hydrated = runCatching {
            RemoteChatRepository(api, context).loadMessages(conversation.id)
        }.getOrNull()
        // Any failure becomes null here, so the existing list is kept and no error text is set.
        if (hydrated != null) messages.value = hydrated
    }
}

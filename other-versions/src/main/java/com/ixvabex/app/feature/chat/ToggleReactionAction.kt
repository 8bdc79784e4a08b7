/*
 * Wraps a reaction toggle for one message and emoji as a no-argument callback, so it can be passed
 * where a plain click handler is expected.
 */
package com.ixvabex.app.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.data.remote.SupabaseApi

import kotlinx.coroutines.CoroutineScope

private class ToggleReactionAction(
    private val message: ChatMessage,
    private val emoji: String,
    private val scope: CoroutineScope,
    private val api: SupabaseApi?,
    private val messages: MutableState<List<ChatMessage>>,
    private val error: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // All captured state is forwarded unchanged to toggleReaction, which is called on the
        // given scope.
        scope.toggleReaction(api, messages, error, context, message.id, emoji)
    }
}

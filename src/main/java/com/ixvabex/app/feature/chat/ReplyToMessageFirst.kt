/*
 * Callback that sets the captured message as the reply target, replacing any earlier target.
 */
package com.ixvabex.app.feature.chat

import androidx.compose.runtime.MutableState

import com.ixvabex.app.core.model.ChatMessage

private class ReplyToMessageFirst(
    private val message: ChatMessage,
    private val replyingTo: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        replyingTo.value = message
    }
}

/*
 * Callable that writes a fixed typing value into the shared partner-typing state when invoked.
 */
package com.ixvabex.app.feature.chat

import androidx.compose.runtime.MutableState

private class PartnerTypingUpdate(
    private val typing: Boolean,
    private val partnerTyping: MutableState<Boolean>
) {
    operator fun invoke() {
        partnerTyping.value = typing
    }
}

/*
 * Cleanup result for a disposable effect: it clears the shared realtime client state and then
 * disconnects the captured client.
 */
package com.ixvabex.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ixvabex.app.data.realtime.SupabaseRealtimeClient

private class RealtimeClientDisposable(
    private val realtime: SupabaseRealtimeClient?,
    private val realtimeClient: MutableState<SupabaseRealtimeClient?>
) : DisposableEffectResult {
    override fun dispose() {
        realtimeClient.value = null
        // The safe call skips disconnect when no client was captured.
        realtime?.disconnect()
    }
}

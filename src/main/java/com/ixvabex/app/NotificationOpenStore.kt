/*
 * Keeps one pending notification destination in a StateFlow; publish overwrites it, and consume
 * clears it only if it still equals the given one, keeping any newer publish.
 */
package com.ixvabex.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationOpenStore {
    private val _pending = MutableStateFlow<NotificationDestination?>(null)
    val pending = _pending.asStateFlow()

    fun publish(destination: NotificationDestination) {
        _pending.value = destination
    }

    fun consume(destination: NotificationDestination) {
        if (_pending.value == destination) {
            _pending.value = null
        }
    }
}

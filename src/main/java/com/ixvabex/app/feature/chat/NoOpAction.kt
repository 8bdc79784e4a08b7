/*
 * Callback that does nothing, usable wherever a no-argument action is required.
 */
package com.ixvabex.app.feature.chat

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}

/*
 * Logs analytics events to Logcat, and only in debug builds; release builds drop every call
 * without logging anything.
 */
package com.ixvabex.app.core.analytics

import android.util.Log
import com.ixvabex.app.BuildConfig

object Analytics {
    fun track(event: String, attributes: Map<String, String> = emptyMap()) {
        if (BuildConfig.DEBUG) {
            // Attributes other than surface and kind never reach the log.
            val safeAttributes = attributes.filterKeys { it in setOf("surface", "kind") }
            Log.d("IxvabexAnalytics", "$event $safeAttributes")
        }
    }
}

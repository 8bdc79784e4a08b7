/*
 * Keeps one snapshot per user. write serializes AppUiState with Moshi's reflective Kotlin adapter
 * under a key built from the user id, read decodes it back, and clear removes it. All three
 * methods go through the same key function, so they always address the same entry.
 */
package com.ixvabex.app.data.cache

import android.content.Context
import com.ixvabex.app.core.model.AppUiState
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The last discovery state of each user (cards, filters, matches, conversations), as JSON in the
 * app's private preferences, so the next launch shows it before the network answers.
 */
class AppStateCache(context: Context) {
    private val prefs = context.getSharedPreferences("ixvabex_app_state", Context.MODE_PRIVATE)
    /**
     * This adapter works by reflection on the data class and its nested model types. A field that
     * has a default falls back to that default when an older snapshot lacks it.
     */
    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(AppUiState::class.java)

    /**
     * A missing or unreadable snapshot gives null, so the caller starts from an empty state.
     */
    fun read(userId: String): AppUiState? {
        val json = prefs.getString(key(userId), null) ?: return null
        // fromJson can itself return null, and any parse exception is caught, so both cases come
        // out as null.
        return runCatching { adapter.fromJson(json) }.getOrNull()
    }

    /**
     * Loading flags and messages belong to the moment they were shown, so they are not kept.
     */
    fun write(userId: String, state: AppUiState) {
        val snapshot = state.copy(
            isLoading = false,
            isLoadingMore = false,
            isLoadingExplore = false,
            statusMessage = null,
            exploreStatusMessage = null
        )
        // apply writes to disk in the background, while the in-memory preferences see the new
        // value at once.
        prefs.edit().putString(key(userId), adapter.toJson(snapshot)).apply()
    }

    fun clear(userId: String) {
        prefs.edit().remove(key(userId)).apply()
    }

    /**
     * The key is per user, so several accounts on one device keep separate snapshots.
     */
    private fun key(userId: String) = "state_$userId"
}

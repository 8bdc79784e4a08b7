package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixvabex.app.data.remote.RemoteInteractionExportDto
import com.ixvabex.app.data.remote.RemoteMatchDto
import com.ixvabex.app.data.remote.RemoteMessageDto
import com.ixvabex.app.data.remote.RemoteNotificationDto
import com.ixvabex.app.data.remote.RemotePhotoDto
import com.ixvabex.app.data.remote.RemotePreferencesDto
import com.ixvabex.app.data.remote.RemoteProfileDto
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import org.json.JSONArray
import org.json.JSONObject

data class ProfilePhotoUi(val id: String, val storagePath: String, val signedUrl: String, val position: Int, val isPrimary: Boolean)

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api: SupabaseApi? = SupabaseApiFactory.create()
    private val tokenStore = SecureTokenStore(application)

    // Signs the photo's storage path; a relative signed URL is resolved against the backend base URL.
    private suspend fun RemotePhotoDto.toUi(token: String): ProfilePhotoUi {
        // A null api, a null signedUrl or any thrown error all yield "", which the next step turns
        // into the bare base URL.
        val signedUrl = runCatching {
            api?.createSignedUrl("Bearer $token", "profile-photos", storagePath)?.signedUrl.orEmpty()
        }.getOrDefault("")
        return ProfilePhotoUi(id, storagePath, if (signedUrl.startsWith("http")) signedUrl else "${"https://backend.example".trimEnd('/')}$signedUrl", position, isPrimary)
    }

    /**
     * sortedBy is stable, so photos with equal positions keep their incoming order.
     */
    private fun List<ProfilePhotoUi>.orderedForEditor() = sortedBy { it.position }

    private fun RemoteProfileDto.toExportJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("display_name", displayName)
        // JSONObject.put with a null value removes the key, so NULL is used to keep absent fields
        // in the export as explicit nulls.
        put("birth_date", birthDate ?: JSONObject.NULL)
        put("birth_year", birthYear)
        put("province", province)
        put("municipality", municipality ?: JSONObject.NULL)
        put("gender", gender ?: JSONObject.NULL)
        put("pronouns", pronouns ?: JSONObject.NULL)
        put("occupation", occupation ?: JSONObject.NULL)
        put("university", university ?: JSONObject.NULL)
        put("instagram_username", instagramUsername ?: JSONObject.NULL)
        put("spotify_url", spotifyUrl ?: JSONObject.NULL)
        put("bio", bio)
        put("intent", intent ?: JSONObject.NULL)
        put("is_verified", isVerified)
        put("photos", JSONArray().apply {
            // A null photo list is exported as an empty array, not as null.
            photos.orEmpty().forEach { photo ->
                put(JSONObject().apply {
                    put("id", photo.id)
                    put("storage_path", photo.storagePath)
                    put("position", photo.position)
                    put("is_primary", photo.isPrimary)
                })
            }
        })
        put("interests", JSONArray().apply {
            // Interests without a label are dropped rather than exported as null.
            userInterests.orEmpty().mapNotNull { it.interest?.label }.forEach { put(it) }
        })
    }

    private fun RemotePreferencesDto.toExportJson(): JSONObject = JSONObject().apply {
        put("min_age", minAge)
        put("max_age", maxAge)
        put("max_distance_km", maxDistanceKm)
        put("preferred_gender", preferredGender ?: JSONObject.NULL)
        put("preferred_intent", preferredIntent ?: JSONObject.NULL)
        put("preferred_province", preferredProvince ?: JSONObject.NULL)
        put("preferred_interest", preferredInterest ?: JSONObject.NULL)
        put("verified_only", verifiedOnly)
    }

    private fun List<RemoteInteractionExportDto>.toInteractionsJson(): JSONArray = JSONArray().apply {
        forEach { interaction ->
            put(JSONObject().apply {
                put("from_profile_id", interaction.fromProfileId)
                put("to_profile_id", interaction.toProfileId)
                put("is_special", interaction.isSpecial)
                put("created_at", interaction.createdAt)
            })
        }
    }

    private fun List<RemoteMatchDto>.toMatchesJson(): JSONArray = JSONArray().apply {
        forEach { match ->
            put(JSONObject().apply {
                put("id", match.id)
                put("profile_a", match.profileA)
                put("profile_b", match.profileB)
                put("status", match.status)
                put("created_at", match.createdAt)
            })
        }
    }

    private fun List<RemoteMessageDto>.toMessagesJson(): JSONArray = JSONArray().apply {
        forEach { message ->
            put(JSONObject().apply {
                put("id", message.id)
                put("conversation_id", message.conversationId)
                put("sender_profile_id", message.senderProfileId)
                put("body", message.body)
                put("message_type", message.messageType)
                put("reply_to_message_id", message.replyToMessageId ?: JSONObject.NULL)
                put("created_at", message.createdAt)
                put("read_at", message.readAt ?: JSONObject.NULL)
            })
        }
    }

    private fun List<RemoteNotificationDto>.toNotificationsJson(): JSONArray = JSONArray().apply {
        forEach { notification ->
            put(JSONObject().apply {
                put("id", notification.id)
                put("kind", notification.kind)
                // The payload is parsed so it nests as a JSON object rather than a quoted string;
                // text that is not a JSON object throws JSONException.
                put("payload", JSONObject(notification.payload.orEmpty()))
                put("read_at", notification.readAt ?: JSONObject.NULL)
                put("created_at", notification.createdAt)
            })
        }
    }

}

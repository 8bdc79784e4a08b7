/*
 * Declares the Retrofit contract for a Supabase backend: sign-in and session calls under auth/v1,
 * PostgREST table and RPC calls under rest/v1, and file calls under storage/v1, all resolved
 * against the Retrofit base URL except the single @Url call. Retrofit generates the
 * implementation, so each method is one suspend HTTP request; methods typed with a decoded body or
 * no return type throw on a non-2xx status, while those returning Response<Unit> hand the status
 * back for the caller to check. The caller keeps the session from signIn, verifyPhoneOtp or
 * refreshSession and passes the full Authorization header value into every rest/v1 and storage/v1
 * call. Query values go out verbatim as PostgREST filters, and Prefer headers decide whether a
 * write returns rows, returns nothing, or acts as an upsert.
 */
package com.ixvabex.app.data.remote

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface SupabaseApi {
    /**
     * The reply is decoded straight into SupabaseAuthResponse, so a rejected sign-up surfaces as
     * an HttpException rather than as an error body to inspect.
     */
    @POST("auth/v1/signup")
    suspend fun signUp(
        @Body request: SupabaseAuthRequest
    ): SupabaseAuthResponse

    /**
     * Shares auth/v1/token with refreshSession; only the grant_type query tells the server which
     * flow to run, so the default "password" must stay paired with a credentials body.
     */
    @POST("auth/v1/token")
    suspend fun signIn(
        @Query("grant_type") grantType: String = "password",
        @Body request: SupabaseAuthRequest
    ): SupabaseAuthResponse

    /**
     * Returns Response<Unit>, so a failed OTP request does not throw and the caller must check
     * isSuccessful itself.
     */
    @POST("auth/v1/otp")
    suspend fun requestPhoneOtp(
        @Body request: SupabasePhoneOtpRequest
    ): Response<Unit>

    @POST("auth/v1/verify")
    suspend fun verifyPhoneOtp(
        @Body request: SupabaseOtpVerifyRequest
    ): SupabaseAuthResponse

    /**
     * Same endpoint as signIn, switched to the refresh flow by the "refresh_token" grant type and
     * a refresh-token body.
     */
    @POST("auth/v1/token")
    suspend fun refreshSession(
        @Query("grant_type") grantType: String = "refresh_token",
        @Body request: SupabaseRefreshRequest
    ): SupabaseAuthResponse

    /**
     * The header carries the session being ended, so it must be sent before the locally held token
     * is discarded.
     */
    @POST("auth/v1/logout")
    suspend fun signOut(
        @Header("Authorization") authorization: String
    ): Response<Unit>

    @GET("auth/v1/user")
    suspend fun getCurrentUser(
        @Header("Authorization") authorization: String
    ): SupabaseUser

    /**
     * PostgREST always answers with a JSON array, so an empty list means no profile row matched.
     * The auth_user_id value is sent verbatim as the filter and needs an operator prefix such as
     * eq., as the "eq.active" default in fetchMatches shows. Selecting only id and is_active keeps
     * this lookup small.
     */
    @GET("rest/v1/profiles")
    suspend fun fetchOwnProfile(
        @Header("Authorization") authorization: String,
        @Query("auth_user_id") authUserId: String,
        @Query("select") select: String = "id,is_active"
    ): List<RemoteProfileIdDto>

    /**
     * return=representation makes the server echo the inserted row, which arrives inside an array
     * and is decoded as a list.
     */
    @POST("rest/v1/profiles")
    @Headers("Prefer: return=representation")
    suspend fun createProfile(
        @Header("Authorization") authorization: String,
        @Body request: CreateProfileRequest
    ): List<RemoteProfileDto>

    /**
     * Updates every row matched by the id filter and returns them; an empty list means the filter
     * matched nothing.
     */
    @PATCH("rest/v1/profiles")
    @Headers("Prefer: return=representation")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Query("id") profileId: String,
        @Body request: UpdateProfileRequest
    ): List<RemoteProfileDto>

    /**
     * return=minimal means no row comes back; the caller supplies the columns to change as string
     * pairs.
     */
    @PATCH("rest/v1/profiles")
    @Headers("Prefer: return=minimal")
    suspend fun touchProfile(
        @Header("Authorization") authorization: String,
        @Query("id") profileId: String,
        @Body request: Map<String, String>
    ): Response<Unit>

    /**
     * Same PATCH as reactivateProfile; only the default body differs, setting is_active to false.
     */
    @PATCH("rest/v1/profiles")
    @Headers("Prefer: return=minimal")
    suspend fun deactivateProfile(
        @Header("Authorization") authorization: String,
        @Query("id") profileId: String,
        @Body request: Map<String, Boolean> = mapOf("is_active" to false)
    ): Response<Unit>

    /**
     * Mirror of deactivateProfile, with a default body that sets is_active back to true.
     */
    @PATCH("rest/v1/profiles")
    @Headers("Prefer: return=minimal")
    suspend fun reactivateProfile(
        @Header("Authorization") authorization: String,
        @Query("id") profileId: String,
        @Body request: Map<String, Boolean> = mapOf("is_active" to true)
    ): Response<Unit>

    /**
     * The select string embeds related tables: photos rows directly, and interest labels through
     * the user_interests join table. The result therefore carries nested lists alongside the
     * profile columns.
     */
    @GET("rest/v1/profiles")
    suspend fun fetchMyProfile(
        @Header("Authorization") authorization: String,
        @Query("auth_user_id") authUserId: String,
        @Query("select") select: String = "id,display_name,birth_year,birth_date,province,gender,pronouns,municipality,occupation,university,instagram_username,spotify_url,bio,intent,is_verified,is_active,created_at,last_active_at,photos(id,storage_path,position,is_primary),user_interests(interest:interests(label))"
    ): List<RemoteProfileDto>

    /**
     * limit=1 returns at most one row; an empty list means no preferences are stored yet for that
     * profile.
     */
    @GET("rest/v1/preferences")
    suspend fun fetchPreferences(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "min_age,max_age,max_distance_km,preferred_gender,preferred_intent,preferred_province,preferred_interest,verified_only",
        @Query("limit") limit: Int = 1
    ): List<RemotePreferencesDto>

    /**
     * merge-duplicates turns this POST into an upsert, updating the existing row on a key conflict
     * instead of failing. With no return type, any error status throws.
     */
    @POST("rest/v1/preferences")
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    suspend fun upsertPreferences(
        @Header("Authorization") authorization: String,
        @Body request: UpsertPreferencesRequest
    )

    /**
     * The position.asc ordering hands photos back in display order, so callers need not sort them.
     */
    @GET("rest/v1/photos")
    suspend fun fetchPhotos(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "id,storage_path,position,is_primary",
        @Query("order") order: String = "position.asc"
    ): List<RemotePhotoDto>

    @PATCH("rest/v1/photos")
    @Headers("Prefer: return=minimal")
    suspend fun updatePhoto(
        @Header("Authorization") authorization: String,
        @Query("id") photoId: String,
        @Body request: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Unit>

    @POST("rest/v1/photos")
    @Headers("Prefer: return=minimal")
    suspend fun createPhoto(
        @Header("Authorization") authorization: String,
        @Body request: CreatePhotoRequest
    )

    /**
     * Removes only the table row; the stored file is a separate object reached through
     * deleteStorageObject.
     */
    @DELETE("rest/v1/photos")
    @Headers("Prefer: return=minimal")
    suspend fun deletePhoto(
        @Header("Authorization") authorization: String,
        @Query("id") photoId: String
    ): Response<Unit>

    /**
     * Calls a database function through the rpc path; the request body supplies the function's
     * named arguments.
     */
    @POST("rest/v1/rpc/reorder_profile_photo")
    @Headers("Prefer: return=minimal")
    suspend fun reorderProfilePhoto(
        @Header("Authorization") authorization: String,
        @Body request: ReorderPhotoRequest
    ): Response<Unit>

    /**
     * Ordering by label.asc delivers the catalogue already sorted alphabetically.
     */
    @GET("rest/v1/interests")
    suspend fun fetchInterests(
        @Header("Authorization") authorization: String,
        @Query("select") select: String = "id,slug,label",
        @Query("order") order: String = "label.asc"
    ): List<RemoteInterestDto>

    /**
     * Deletes every user_interests row matching the profile_id filter, not a single interest.
     */
    @DELETE("rest/v1/user_interests")
    suspend fun deleteUserInterests(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String
    ): Response<Unit>

    /**
     * ignore-duplicates makes re-adding an interest the profile already has a no-op rather than a
     * conflict error.
     */
    @POST("rest/v1/user_interests")
    @Headers("Prefer: resolution=ignore-duplicates,return=minimal")
    suspend fun createUserInterest(
        @Header("Authorization") authorization: String,
        @Body request: UserInterestRequest
    )

    /**
     * encoded = true keeps slashes in path unescaped, so a value like folder/name.jpg addresses a
     * nested object; any other reserved characters must already be percent-encoded by the caller.
     */
    @PUT("storage/v1/object/{bucket}/{path}")
    suspend fun uploadProfilePhoto(
        @Header("Authorization") authorization: String,
        @Path("bucket") bucket: String,
        @Path(value = "path", encoded = true) path: String,
        @Body body: RequestBody
    ): Response<Unit>

    @DELETE("storage/v1/object/{bucket}/{path}")
    suspend fun deleteStorageObject(
        @Header("Authorization") authorization: String,
        @Path("bucket") bucket: String,
        @Path(value = "path", encoded = true) path: String
    ): Response<Unit>

    /**
     * RPC results come back as profile rows, so they reuse RemoteProfileDto.
     */
    @POST("rest/v1/rpc/accessible_profile_cards")
    suspend fun fetchAccessibleProfileCards(
        @Header("Authorization") authorization: String,
        @Body request: AccessibleProfileCardsRequest
    ): List<RemoteProfileDto>

    /**
     * Has no body parameter; the function works out whose blocks to return from the bearer token
     * alone.
     */
    @POST("rest/v1/rpc/discovery_blocked_profile_ids")
    suspend fun fetchBlockedProfileIds(
        @Header("Authorization") authorization: String
    ): List<String>

    @POST("rest/v1/rpc/discovery_profile_distances")
    suspend fun fetchDiscoveryDistances(
        @Header("Authorization") authorization: String,
        @Body request: DiscoveryDistanceRequest
    ): List<DiscoveryDistanceDto>

    /**
     * ignore-duplicates lets a repeated like on the same pair succeed silently instead of raising
     * a conflict.
     */
    @POST("rest/v1/likes")
    @Headers("Prefer: resolution=ignore-duplicates,return=minimal")
    suspend fun createLike(
        @Header("Authorization") authorization: String,
        @Body request: InteractionRequest
    )

    @POST("rest/v1/passes")
    @Headers("Prefer: resolution=ignore-duplicates,return=minimal")
    suspend fun createPass(
        @Header("Authorization") authorization: String,
        @Body request: PassRequest
    )

    /**
     * Filters only on status, defaulting to "eq.active"; it adds no participant filter of its own.
     */
    @GET("rest/v1/matches")
    suspend fun fetchMatches(
        @Header("Authorization") authorization: String,
        @Query("select") select: String = "id,profile_a,profile_b,status,created_at",
        @Query("status") status: String = "eq.active"
    ): List<RemoteMatchDto>

    /**
     * The caller builds the or filter that selects matches where the profile sits on either side;
     * ascending created_at keeps the export chronological.
     */
    @GET("rest/v1/matches")
    suspend fun fetchMyMatchesForExport(
        @Header("Authorization") authorization: String,
        @Query("or") participantFilter: String,
        @Query("select") select: String = "id,profile_a,profile_b,status,created_at",
        @Query("order") order: String = "created_at.asc"
    ): List<RemoteMatchDto>

    /**
     * Newest conversations first, unlike fetchMyConversationsForExport, which reads the same
     * columns oldest first.
     */
    @GET("rest/v1/conversations")
    suspend fun fetchConversations(
        @Header("Authorization") authorization: String,
        @Query("select") select: String = "id,match_id,created_at",
        @Query("order") order: String = "created_at.desc"
    ): List<RemoteConversationDto>

    @GET("rest/v1/conversations")
    suspend fun fetchMyConversationsForExport(
        @Header("Authorization") authorization: String,
        @Query("select") select: String = "id,match_id,created_at",
        @Query("order") order: String = "created_at.asc"
    ): List<RemoteConversationDto>

    /**
     * When limit is null, Retrofit leaves the parameter off entirely, so every message in the
     * conversation is returned.
     */
    @GET("rest/v1/messages")
    suspend fun fetchMessages(
        @Header("Authorization") authorization: String,
        @Query("conversation_id") conversationId: String,
        @Query("select") select: String = "id,conversation_id,sender_profile_id,body,message_type,reply_to_message_id,created_at,read_at",
        @Query("order") order: String = "created_at.asc",
        @Query("limit") limit: Int? = null
    ): List<RemoteMessageDto>

    @GET("rest/v1/messages")
    suspend fun fetchConversationMessagesForExport(
        @Header("Authorization") authorization: String,
        @Query("conversation_id") conversationId: String,
        @Query("select") select: String = "id,conversation_id,sender_profile_id,body,message_type,reply_to_message_id,created_at,read_at",
        @Query("order") order: String = "created_at.asc"
    ): List<RemoteMessageDto>

    /**
     * Returns the inserted message, so the caller gets its server-assigned id and created_at.
     */
    @POST("rest/v1/messages")
    @Headers("Prefer: return=representation")
    suspend fun createMessage(
        @Header("Authorization") authorization: String,
        @Body request: CreateMessageRequest
    ): List<RemoteMessageDto>

    /**
     * The parameter named unread is really the read_at filter; is.null restricts the update to
     * messages not yet read, so a repeat call leaves earlier read timestamps untouched. Rows are
     * further narrowed by conversation and sender.
     */
    @PATCH("rest/v1/messages")
    @Headers("Prefer: return=minimal")
    suspend fun markMessagesRead(
        @Header("Authorization") authorization: String,
        @Query("conversation_id") conversationId: String,
        @Query("sender_profile_id") senderProfileId: String,
        @Query("read_at") unread: String = "is.null",
        @Body request: Map<String, String>
    ): Response<Unit>

    @GET("rest/v1/message_reactions")
    suspend fun fetchReactions(
        @Header("Authorization") authorization: String,
        @Query("message_id") messageId: String,
        @Query("select") select: String = "message_id,profile_id,emoji"
    ): List<RemoteReactionDto>

    @POST("rest/v1/message_reactions")
    @Headers("Prefer: resolution=ignore-duplicates,return=minimal")
    suspend fun createReaction(
        @Header("Authorization") authorization: String,
        @Body request: CreateReactionRequest
    )

    /**
     * All three filters must match, so only the one emoji from that profile on that message is
     * removed.
     */
    @DELETE("rest/v1/message_reactions")
    suspend fun deleteReaction(
        @Header("Authorization") authorization: String,
        @Query("message_id") messageId: String,
        @Query("profile_id") profileId: String,
        @Query("emoji") emoji: String
    ): Response<Unit>

    /**
     * merge-duplicates upserts, so registering the same token again updates its row rather than
     * failing.
     */
    @POST("rest/v1/device_tokens")
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    suspend fun registerDeviceToken(
        @Header("Authorization") authorization: String,
        @Body request: DeviceTokenRequest
    )

    @DELETE("rest/v1/device_tokens")
    suspend fun deleteDeviceToken(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("token") token: String
    ): Response<Unit>

    /**
     * Both session RPCs return Response<Unit>; failures must be read from the status code instead
     * of being thrown.
     */
    @POST("rest/v1/rpc/register_current_session")
    suspend fun registerCurrentSession(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String>
    ): Response<Unit>

    @POST("rest/v1/rpc/revoke_current_session")
    suspend fun revokeCurrentSession(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String>
    ): Response<Unit>

    /**
     * Defaults return the 50 newest notifications, newest first.
     */
    @GET("rest/v1/notifications")
    suspend fun fetchNotifications(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "id,kind,payload,read_at,created_at",
        @Query("order") order: String = "created_at.desc",
        @Query("limit") limit: Int = 50
    ): List<RemoteNotificationDto>

    /**
     * Filtering on both id and profile_id means an id belonging to another profile matches no row.
     */
    @PATCH("rest/v1/notifications")
    @Headers("Prefer: return=minimal")
    suspend fun markNotificationRead(
        @Header("Authorization") authorization: String,
        @Query("id") notificationId: String,
        @Query("profile_id") profileId: String,
        @Body request: Map<String, String>
    ): Response<Unit>

    @GET("rest/v1/notification_preferences")
    suspend fun fetchNotificationPreferences(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "matches_enabled,messages_enabled,interests_enabled",
        @Query("limit") limit: Int = 1
    ): List<RemoteNotificationPreferencesDto>

    @POST("rest/v1/notification_preferences")
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    suspend fun upsertNotificationPreferences(
        @Header("Authorization") authorization: String,
        @Body request: UpsertNotificationPreferencesRequest
    )

    /**
     * Upserts, so each save overwrites the stored location row instead of piling up new rows.
     */
    @POST("rest/v1/locations")
    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    suspend fun upsertLocation(
        @Header("Authorization") authorization: String,
        @Body request: LocationUpsertRequest
    )

    /**
     * Ordered by starts_at descending, so the first element is the subscription that started most
     * recently.
     */
    @GET("rest/v1/subscriptions")
    suspend fun fetchSubscriptions(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "plan,status,starts_at,ends_at",
        @Query("order") order: String = "starts_at.desc"
    ): List<RemoteSubscriptionDto>

    @GET("rest/v1/boosts")
    suspend fun fetchBoosts(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "status,starts_at,ends_at",
        @Query("order") order: String = "starts_at.desc"
    ): List<RemoteBoostDto>

    /**
     * With created_at.desc and limit=1, this returns only the latest verification request, or an
     * empty list.
     */
    @GET("rest/v1/verification_requests")
    suspend fun fetchVerificationRequests(
        @Header("Authorization") authorization: String,
        @Query("profile_id") profileId: String,
        @Query("select") select: String = "id,status,evidence_path",
        @Query("order") order: String = "created_at.desc",
        @Query("limit") limit: Int = 1
    ): List<VerificationRequestDto>

    @Headers("Prefer: return=minimal")
    @POST("rest/v1/verification_requests")
    suspend fun createVerificationRequest(
        @Header("Authorization") authorization: String,
        @Body request: CreateVerificationRequest
    )

    /**
     * POSTs to the sign route; the default SignedUrlRequest() body is used unless the caller
     * passes another, and the same path-encoding rule as uploadProfilePhoto applies.
     */
    @POST("storage/v1/object/sign/{bucket}/{path}")
    suspend fun createSignedUrl(
        @Header("Authorization") authorization: String,
        @Path("bucket") bucket: String,
        @Path(value = "path", encoded = true) path: String,
        @Body request: SignedUrlRequest = SignedUrlRequest()
    ): SignedUrlResponse

    @POST("rest/v1/blocks")
    @Headers("Prefer: resolution=ignore-duplicates,return=minimal")
    suspend fun createBlock(
        @Header("Authorization") authorization: String,
        @Body request: CreateBlockRequest
    )

    @GET("rest/v1/blocks")
    suspend fun fetchMyBlocks(
        @Header("Authorization") authorization: String,
        @Query("blocker_profile_id") blockerProfileId: String,
        @Query("select") select: String = "blocked_profile_id,created_at",
        @Query("order") order: String = "created_at.desc"
    ): List<RemoteBlockDto>

    /**
     * Both ids are filters, so only the block from that blocker to that blocked profile is
     * removed.
     */
    @DELETE("rest/v1/blocks")
    suspend fun deleteBlock(
        @Header("Authorization") authorization: String,
        @Query("blocker_profile_id") blockerProfileId: String,
        @Query("blocked_profile_id") blockedProfileId: String
    ): Response<Unit>

    @POST("rest/v1/reports")
    @Headers("Prefer: return=minimal")
    suspend fun createReport(
        @Header("Authorization") authorization: String,
        @Body request: CreateReportRequest
    )

    /**
     * Filters on from_profile_id, so this exports only likes the profile gave, not likes it
     * received; fetchMyPassesForExport follows the same pattern.
     */
    @GET("rest/v1/likes")
    suspend fun fetchMyLikesForExport(
        @Header("Authorization") authorization: String,
        @Query("from_profile_id") profileId: String,
        @Query("select") select: String = "from_profile_id,to_profile_id,is_special,created_at",
        @Query("order") order: String = "created_at.asc"
    ): List<RemoteInteractionExportDto>

    @GET("rest/v1/passes")
    suspend fun fetchMyPassesForExport(
        @Header("Authorization") authorization: String,
        @Query("from_profile_id") profileId: String,
        @Query("select") select: String = "from_profile_id,to_profile_id,created_at",
        @Query("order") order: String = "created_at.asc"
    ): List<RemoteInteractionExportDto>

    /**
     * The default empty map serialises to {}, giving the RPC a JSON body even though it takes no
     * arguments.
     */
    @POST("rest/v1/rpc/delete_my_profile_data")
    suspend fun deleteMyProfileData(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String> = emptyMap()
    ): Response<Unit>

    @POST
    suspend fun deleteAccountCompletely(
        @Url functionUrl: String,
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String> = emptyMap()
    ): Response<Unit>
}

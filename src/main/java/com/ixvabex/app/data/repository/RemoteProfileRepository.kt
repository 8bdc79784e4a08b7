/*
 * Keeps one MutableStateFlow of AppUiState as the source for the discovery deck, explore results,
 * matches and conversations, all loaded from SupabaseApi with the session's bearer token.
 * loadInitialData gets the first page of profile ids and distances from the server, fetches their
 * cards, signs photo URLs, and then attaches matches and conversations. loadMore appends later
 * pages using discoveryOffset and hasMoreProfiles, and pass adjusts that offset. Initial loads,
 * loadMore, likes, passes and filter updates write the state to the optional AppStateCache under
 * the user id. Explore results live in separate fields, so a category search never replaces the
 * discovery deck.
 */
package com.ixvabex.app.data.repository

import com.ixvabex.app.core.model.AppUiState
import com.ixvabex.app.core.model.Conversation
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.DistanceBuckets
import com.ixvabex.app.core.model.ExploreCategoryPolicy
import com.ixvabex.app.core.model.InterestCatalog
import com.ixvabex.app.core.model.Match
import com.ixvabex.app.core.model.Profile
import com.ixvabex.app.data.cache.AppStateCache
import com.ixvabex.app.data.remote.AccessibleProfileCardsRequest
import com.ixvabex.app.data.remote.DiscoveryDistanceRequest
import com.ixvabex.app.data.remote.InteractionRequest
import com.ixvabex.app.data.remote.PassRequest
import com.ixvabex.app.data.remote.RemotePreferencesDto
import com.ixvabex.app.data.remote.RemoteProfileDto
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.UpsertPreferencesRequest
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.app.domain.repository.ProfileRepository
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * With a null cache, every cache read and write is skipped and the state starts from a plain
 * AppUiState.
 */
class RemoteProfileRepository(
    private val api: SupabaseApi,
    private val cache: AppStateCache? = null,
) : ProfileRepository {
    /**
     * Records which user the state belongs to, so loadInitialData can wipe another user's data
     * after a session change.
     */
    private var loadedUserId = SessionManager.current?.userId
    /**
     * Starts from the current user's cached state marked as loading, so the UI can show earlier
     * data while loadInitialData refreshes it. With no session or no cache entry, it starts empty.
     */
    private val state = MutableStateFlow(
        SessionManager.current?.userId?.let { cache?.read(it) }?.copy(isLoading = true)
            ?: AppUiState(),
    )
    /**
     * Number of distance rows already taken into the deck, used as the offset of the next loadMore
     * request. loadInitialData resets it to the first page's size, and pass lowers it.
     */
    private var discoveryOffset = 0
    /**
     * True only when the last distance page came back full, with exactly PAGE_SIZE rows.
     */
    private var hasMoreProfiles = false
    /**
     * Blocks overlapping loadMore calls. It is cleared in a finally block, so a failed page never
     * blocks later ones.
     */
    private var loadingMore = false
    override fun observeAppState(): Flow<AppUiState> = state
    override fun publishError(message: String) {
        // Only the status message changes. Loading flags and data stay as they are.
        state.update { it.copy(statusMessage = message) }
    }

    /**
     * With an empty visible list, resolveProfile always asks the server. The result is null when
     * no card comes back, and the call throws without a session.
     */
    suspend fun fetchPublicProfile(profileId: String): Profile? {
        val token = requireToken()
        return resolveProfile(token, profileId, emptyList())
    }

    /**
     * Failures of the discovery queries end the load early with a status message. Failures of the
     * own profile, image, preferences, matches or conversations are absorbed, so the deck still
     * updates.
     */
    override suspend fun loadInitialData() {
        val token = requireToken()
        val authUserId = SessionManager.current?.userId
            ?: error("No hay una sesión activa.")
        // Pagination restarts from the first page on every full load, including the reloads after
        // a like or a filter update.
        discoveryOffset = 0
        hasMoreProfiles = false
        // On a user switch, the previous user's profiles and matches are wiped before any request,
        // so they never show under the new session.
        if (loadedUserId != authUserId) {
            loadedUserId = authUserId
            state.value = AppUiState(isLoading = true)
        }
        // Clears any earlier error while the new load runs.
        state.update { it.copy(isLoading = true, statusMessage = null) }
        // Any failure yields null, which only skips the last-active update below.
        val ownProfile = runCatching {
            api.fetchOwnProfile("Bearer $token", "eq.${SessionManager.current?.userId}").firstOrNull()
        }.getOrNull()
        // Stamps last_active_at with the current instant. The result and any failure are ignored.
        // toProfile counts profiles active within the last 10 minutes as online.
        ownProfile?.id?.let { id ->
            runCatching {
                api.touchProfile(
                    authorization = "Bearer $token",
                    profileId = "eq.$id",
                    request = mapOf("last_active_at" to Instant.now().toString())
                )
            }
        }
        // Null on any failure. The state then keeps its previous image URL.
        val currentUserImage = runCatching { fetchOwnImageUrl(token, authUserId) }.getOrNull()
        // Filters stored on the server take precedence over the in-memory ones. Without an own
        // profile or a preferences row, the current filters are used.
        val persistedFilters = runCatching {
            val ownProfileId = requireOwnProfileId(token)
            api.fetchPreferences(
                authorization = "Bearer $token",
                profileId = "eq.$ownProfileId"
            ).firstOrNull()?.toFilters()
        }.getOrNull()
        val activeFilters = persistedFilters ?: state.value.filters
        // The server selects candidates by the filters and distance, returning profile ids with
        // distances for the first PAGE_SIZE rows.
        val candidateDistances = runCatching {
            api.fetchDiscoveryDistances(
                authorization = "Bearer $token",
                request = DiscoveryDistanceRequest(
                    minAge = activeFilters.minAge,
                    maxAge = activeFilters.maxAge,
                    maxDistanceKm = activeFilters.maxDistanceKm,
                    gender = activeFilters.gender,
                    intent = activeFilters.intent,
                    verifiedOnly = activeFilters.verifiedOnly,
                    province = activeFilters.province,
                    interest = activeFilters.interest,
                    limit = PAGE_SIZE,
                    offset = 0
                )
            )
        }.getOrElse { error ->
            state.update {
                it.copy(
                    isLoading = false,
                    statusMessage = error.message ?: "No se pudo cargar el descubrimiento."
                )
            }
            // This early return leaves all other state as it was and skips the cache write.
            return
        }
        // Example: a page of 60 rows sets hasMoreProfiles and the next offset to 60. A page of 45
        // rows marks the deck as complete at 45.
        hasMoreProfiles = candidateDistances.size == PAGE_SIZE
        discoveryOffset = candidateDistances.size
        // Cards are fetched only for ids the distance query returned. An empty id list makes no
        // request.
        val candidates = runCatching {
            fetchProfilesForIds(token, candidateDistances.map { it.profileId })
        }.getOrElse { error ->
            state.update {
                it.copy(
                    isLoading = false,
                    statusMessage = error.message ?: "No se pudo cargar el descubrimiento."
                )
            }
            return
        }
        // Ids with a null distance still map to null, which lets them pass the distance check in
        // filterFor.
        val distanceByProfile = candidateDistances.associate { it.profileId to it.distanceKm }
        // Matches and conversations succeed or fail together. A failure empties both lists and
        // turns its message into the status message, but the deck still updates.
        val relationalData = runCatching {
            val visibleMatches = loadMatches(token, candidates)
            visibleMatches to loadConversations(token, visibleMatches)
        }
        state.update {
            // Candidates are filtered again on the client with the same filters. This drops cards
            // missing from the distance map or beyond maxDistanceKm.
            it.copy(
                isLoading = false,
                isLoadingMore = false,
                hasMoreProfiles = hasMoreProfiles,
                currentUserImageUrl = currentUserImage ?: it.currentUserImageUrl,
                profiles = filterFor(
                    profiles = candidates.map { profile ->
                        profile.copy(distanceLabel = distanceLabel(distanceByProfile[profile.id]))
                    },
                    filters = activeFilters,
                    distances = distanceByProfile
                ),
                matches = relationalData.getOrNull()?.first.orEmpty(),
                conversations = relationalData.getOrNull()?.second.orEmpty(),
                filters = persistedFilters ?: it.filters,
                statusMessage = relationalData.exceptionOrNull()?.message
            )
        }
        // Caches the finished state under the auth user id so the next start can show it at once.
        cache?.write(authUserId, state.value)
    }

    /**
     * Fills only exploreProfiles, leaving the discovery deck and its offset untouched. Only the
     * first PAGE_SIZE rows are requested.
     */
    override suspend fun loadExplore(category: String) {
        val filters = state.value.filters
        // activeExploreCategory marks which category the pending request belongs to, so a late
        // result for another category can be recognized.
        state.update {
            it.copy(
                exploreProfiles = emptyList(),
                isLoadingExplore = true,
                activeExploreCategory = category,
                exploreStatusMessage = null
            )
        }
        val result = runCatching {
            val token = requireToken()
            val interestCategory = category.takeIf { it in InterestCatalog.profileInterests && it != "Emprendedores" }
            // "Cerca de mí" caps the distance at 10 km and never raises it. A 50 km filter becomes
            // 10, and a 5 km filter stays 5. "Verificados" forces verifiedOnly on. An interest is
            // replaced only when the category is one of the catalog's profile interests, except
            // "Emprendedores", which ExploreCategoryPolicy also matches by occupation.
            val categoryFilters = filters.copy(
                verifiedOnly = filters.verifiedOnly || category == "Verificados",
                maxDistanceKm = minOf(filters.maxDistanceKm, if (category == "Cerca de mí") 10 else filters.maxDistanceKm),
                interest = interestCategory ?: filters.interest
            )
            // Uses the same request as discovery, built from the adjusted filters and always at
            // offset 0.
            val distances = api.fetchDiscoveryDistances(
                authorization = "Bearer $token",
                request = DiscoveryDistanceRequest(
                    minAge = categoryFilters.minAge,
                    maxAge = categoryFilters.maxAge,
                    maxDistanceKm = categoryFilters.maxDistanceKm,
                    gender = categoryFilters.gender,
                    intent = categoryFilters.intent,
                    verifiedOnly = categoryFilters.verifiedOnly,
                    province = categoryFilters.province,
                    interest = categoryFilters.interest,
                    limit = PAGE_SIZE,
                    offset = 0
                )
            )
            val distanceMap = distances.associate { it.profileId to it.distanceKm }
            // Cards pass the same client-side filter as discovery, then
            // ExploreCategoryPolicy.matches, which also receives each card's distance.
            fetchProfilesForIds(token, distances.map { it.profileId })
                .map { it.copy(distanceLabel = distanceLabel(distanceMap[it.id])) }
                .let { filterFor(it, categoryFilters, distanceMap) }
                .filter { ExploreCategoryPolicy.matches(category, it, distanceMap[it.id]) }
        }
        // Results for a category the user has already left are dropped.
        result.onSuccess { items ->
            state.update { current ->
                if (current.activeExploreCategory == category) {
                    current.copy(exploreProfiles = items, isLoadingExplore = false, exploreStatusMessage = null)
                } else {
                    current
                }
            }
        }
        // A failure clears the list and sets the explore status message, but only while the
        // category is still active.
        result.onFailure { error ->
            state.update { current ->
                if (current.activeExploreCategory == category) {
                    current.copy(
                        exploreProfiles = emptyList(),
                        isLoadingExplore = false,
                        exploreStatusMessage = error.message ?: "No se pudo cargar Explorar."
                    )
                } else {
                    current
                }
            }
        }
    }

    /**
     * Appends the next page to the deck. It returns at once while another call is running or after
     * a short page. A failure keeps the loaded cards and only sets a status message.
     */
    override suspend fun loadMore() {
        val token = requireToken()
        if (loadingMore || !hasMoreProfiles) return
        loadingMore = true
        // The loading flag is set before any request, so the UI can show progress for the whole
        // page fetch.
        state.update { it.copy(isLoadingMore = true, statusMessage = null) }
        try {
            val activeFilters = state.value.filters
            val nextPage = runCatching {
                val distances = api.fetchDiscoveryDistances(
                    authorization = "Bearer $token",
                    request = DiscoveryDistanceRequest(
                        minAge = activeFilters.minAge,
                        maxAge = activeFilters.maxAge,
                        maxDistanceKm = activeFilters.maxDistanceKm,
                        gender = activeFilters.gender,
                        intent = activeFilters.intent,
                        verifiedOnly = activeFilters.verifiedOnly,
                        province = activeFilters.province,
                        interest = activeFilters.interest,
                        limit = PAGE_SIZE,
                        offset = discoveryOffset
                    )
                )
                // Example: an offset of 60 and a full page of 60 give 120 and keep hasMoreProfiles
                // true. A page of 12 gives 72 and sets it false.
                discoveryOffset += distances.size
                hasMoreProfiles = distances.size == PAGE_SIZE
                val nextCandidates = fetchProfilesForIds(token, distances.map { it.profileId })
                val distanceByProfile = distances.associate { it.profileId to it.distanceKm }
                filterFor(
                    profiles = nextCandidates.map { profile ->
                        profile.copy(distanceLabel = distanceLabel(distanceByProfile[profile.id]))
                    },
                    filters = activeFilters,
                    distances = distanceByProfile
                )
            }
            // distinctBy keeps the first copy of each id, so a card already in the deck is not
            // added twice and keeps its place.
            nextPage
                .onSuccess { visiblePage ->
                    state.update { current ->
                        current.copy(
                            isLoadingMore = false,
                            hasMoreProfiles = hasMoreProfiles,
                            profiles = (current.profiles + visiblePage).distinctBy { it.id },
                            statusMessage = null
                        )
                    }
                    // Caches only after a successful page, under the current session's user id.
                    SessionManager.current?.userId?.let { cache?.write(it, state.value) }
                }
                .onFailure { error ->
                    state.update {
                        it.copy(
                            isLoadingMore = false,
                            statusMessage = error.message ?: "No se pudieron cargar más perfiles."
                        )
                    }
                }
        } finally {
            // Runs on success, failure or cancellation, so the next loadMore call is never
            // blocked.
            loadingMore = false
        }
    }

    /**
     * Sends all ids in one request. Each card's photos are signed in the order of the named
     * comparators, dropping any photo whose signing fails or yields a blank URL. The first
     * remaining URL becomes the main image, or an empty string when none remain.
     */
    private suspend fun fetchProfilesForIds(token: String, profileIds: List<String>): List<Profile> {
        if (profileIds.isEmpty()) return emptyList()
        return api.fetchAccessibleProfileCards(
            authorization = "Bearer $token",
            request = AccessibleProfileCardsRequest(profileIds)
        ).map { profile ->
            val imageUrls = profile.photos
                .orEmpty()
                .sortedWith(FetchProfilesForIdsPositionComparator(FetchProfilesForIdsPrimaryComparator()))
                .mapNotNull { photo ->
                    runCatching { signedPhotoUrl(token, photo.storagePath) }.getOrNull()?.takeIf(String::isNotBlank)
                }
            profile.toProfile(imageUrl = imageUrls.firstOrNull().orEmpty(), imageUrls = imageUrls)
        }
    }

    // Signed URLs may come back relative to the storage host.
    private suspend fun signedPhotoUrl(token: String, storagePath: String): String {
        // Signs the storage path in the profile-photos bucket.
        val path = api.createSignedUrl("Bearer $token", "profile-photos", storagePath).signedUrl
        // A path already starting with http is returned unchanged, while a relative one such as /x
        // gets the fixed host prefixed. trimEnd keeps a slash in the host from being doubled.
        return if (path.startsWith("http")) path else "${"https://backend.example".trimEnd('/')}$path"
    }

    /**
     * Returns null when the user has no profile row or no photos. Only the first photo in
     * comparator order is signed, and a signing failure propagates to loadInitialData, which
     * catches it.
     */
    private suspend fun fetchOwnImageUrl(token: String, authUserId: String): String? {
        val profile = api.fetchMyProfile("Bearer $token", "eq.$authUserId").firstOrNull() ?: return null
        val path = profile.photos
            ?.sortedWith(FetchOwnImageUrlPositionComparator(FetchOwnImageUrlPrimaryComparator()))
            ?.firstOrNull()
            ?.storagePath
            ?: return null
        return signedPhotoUrl(token, path)
    }

    /**
     * For each match, the other side is whichever profile id is not the user's own. Profiles
     * already in the deck are reused without a request. Matches whose other profile yields no card
     * are skipped, and every match is labelled Nuevo.
     */
    private suspend fun loadMatches(token: String, visibleProfiles: List<Profile>): List<Match> {
        val ownProfileId = requireOwnProfileId(token)
        return api.fetchMatches("Bearer $token").mapNotNull { match ->
            val otherProfileId = if (match.profileA == ownProfileId) match.profileB else match.profileA
            resolveProfile(token, otherProfileId, visibleProfiles)?.let { profile ->
                Match(id = match.id, profile = profile, createdLabel = "Nuevo")
            }
        }
    }

    /**
     * Keeps only conversations whose match is in visibleMatches. Each kept conversation costs one
     * more request, for its newest message.
     */
    private suspend fun loadConversations(token: String, visibleMatches: List<Match>): List<Conversation> {
        val ownProfileId = requireOwnProfileId(token)
        return api.fetchConversations("Bearer $token").mapNotNull { conversation ->
            val match = visibleMatches.find { it.id == conversation.matchId } ?: return@mapNotNull null
            val profile = match.profile
            // A failed message fetch is treated like a conversation with no messages.
            val lastMessage = runCatching {
                api.fetchMessages(
                    authorization = "Bearer $token",
                    conversationId = "eq.${conversation.id}",
                    order = "created_at.desc",
                    limit = 1
                ).firstOrNull()
            }.getOrNull()
            // unreadCount is at most 1, because only the newest message is checked for coming from
            // the other side with no read time. timeLabel takes the first 16 characters after
            // swapping T for a space, turning yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm.
            Conversation(
                id = conversation.id,
                profile = profile,
                lastMessage = when (lastMessage?.messageType) {
                    "image" -> "📷 Imagen"
                    "gif" -> "GIF"
                    else -> lastMessage?.body ?: "Abre la conversación para escribir"
                },
                timeLabel = lastMessage?.createdAt?.replace('T', ' ')?.take(16) ?: "Nuevo",
                unreadCount = if (
                    lastMessage != null &&
                    lastMessage.senderProfileId != ownProfileId &&
                    lastMessage.readAt == null
                ) 1 else 0
            )
        }
    }

    /**
     * Checks the loaded list first and asks the server only on a miss, then handles photos the
     * same way as fetchProfilesForIds.
     */
    private suspend fun resolveProfile(token: String, profileId: String, visibleProfiles: List<Profile>): Profile? {
        return visibleProfiles.find { it.id == profileId } ?: api.fetchAccessibleProfileCards(
            authorization = "Bearer $token",
            request = AccessibleProfileCardsRequest(listOf(profileId))
        ).firstOrNull()?.let { profile ->
            val imageUrls = profile.photos
                .orEmpty()
                .sortedWith(ResolveProfilePositionComparator(ResolveProfilePrimaryComparator()))
                .mapNotNull {
                    runCatching { signedPhotoUrl(token, it.storagePath) }.getOrNull()?.takeIf(String::isNotBlank)
                }
            profile.toProfile(imageUrls.firstOrNull().orEmpty(), imageUrls)
        }
    }

    override suspend fun like(profile: Profile) = sendLike(profile, isSpecial = false)

    override suspend fun specialLike(profile: Profile) = sendLike(profile, isSpecial = true)

    /**
     * The card leaves the deck and the cache right after the like is stored. loadInitialData then
     * rebuilds the deck, matches and conversations from the first page.
     */
    private suspend fun sendLike(profile: Profile, isSpecial: Boolean) {
        val token = requireToken()
        val ownProfileId = requireOwnProfileId(token)
        // If createLike throws, no local state changes.
        api.createLike("Bearer $token", InteractionRequest(ownProfileId, profile.id, isSpecial))
        state.update { it.copy(profiles = it.profiles.filterNot { candidate -> candidate.id == profile.id }) }
        SessionManager.current?.userId?.let { cache?.write(it, state.value) }
        loadInitialData()
    }

    override suspend fun pass(profile: Profile) {
        val token = requireToken()
        val ownProfileId = requireOwnProfileId(token)
        // If createPass throws, the offset and the deck stay unchanged. Unlike a like, a pass
        // never triggers a reload.
        api.createPass("Bearer $token", PassRequest(ownProfileId, profile.id))
        // The server leaves passed profiles out of later pages, so a passed card from the loaded
        // pages moves the next page's offset back by one.
        if (state.value.profiles.any { it.id == profile.id }) discoveryOffset--
        state.update { it.copy(profiles = it.profiles.filterNot { candidate -> candidate.id == profile.id }) }
        SessionManager.current?.userId?.let { cache?.write(it, state.value) }
    }

    /**
     * Saves the filters on the server first, then reloads, which reads them back as persisted
     * filters. The last update applies the given filters to the state and deck once more, and
     * caches the result.
     */
    override suspend fun updateFilters(filters: DiscoveryFilters) {
        val token = requireToken()
        val ownProfileId = requireOwnProfileId(token)
        api.upsertPreferences(
            authorization = "Bearer $token",
            request = UpsertPreferencesRequest(
                profileId = ownProfileId,
                minAge = filters.minAge,
                maxAge = filters.maxAge,
                maxDistanceKm = filters.maxDistanceKm,
                preferredGender = filters.gender,
                preferredIntent = filters.intent,
                preferredProvince = filters.province,
                preferredInterest = filters.interest,
                verifiedOnly = filters.verifiedOnly
            )
        )
        loadInitialData()
        // The filter without distances can only drop cards, never add them.
        state.update {
            it.copy(
                filters = filters,
                profiles = filterFor(it.profiles, filters)
            )
        }
        SessionManager.current?.userId?.let { cache?.write(it, state.value) }
    }

    /**
     * Only checks that an access token exists.
     */
    private fun requireToken(): String = SessionManager.current?.accessToken ?: error("No hay una sesión activa.")

    /**
     * Makes one own-profile request on every call. It throws when the signed-in user has no
     * profile row, and like, pass and updateFilters let that error propagate.
     */
    private suspend fun requireOwnProfileId(token: String): String {
        val authUserId = SessionManager.current?.userId ?: error("El usuario todavía no tiene perfil.")
        return api.fetchOwnProfile("Bearer $token", "eq.$authUserId")
            .firstOrNull()
            ?.id
            ?: error("Completa tu perfil antes de interactuar.")
    }

    /**
     * The birth date comes from birthDate when it parses as an ISO date, and otherwise from
     * January 1 of birthYear. An age sent by the server takes precedence. Period.between counts
     * whole years, so someone a day before their birthday is still the younger age. distanceLabel
     * starts as UNKNOWN, and callers replace it.
     */
    private fun RemoteProfileDto.toProfile(imageUrl: String, imageUrls: List<String>): Profile {
        val birthDate = birthDate
            ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
            ?: LocalDate.of(birthYear, 1, 1)
        val calculatedAge = age ?: Period.between(birthDate, LocalDate.now()).years
        return Profile(
            id = id,
            name = displayName,
            age = calculatedAge,
            province = province,
            distanceLabel = DistanceBuckets.UNKNOWN,
            bio = bio,
            imageUrl = imageUrl,
            interests = userInterests.orEmpty().mapNotNull { it.interest?.label },
            isVerified = isVerified,
            isBoosted = boostedUntil?.let {
                // Boosted only while boostedUntil parses and lies in the future. An unparseable
                // value counts as not boosted.
                runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false)
            } ?: false,
            isOnline = lastActiveAt?.let {
                runCatching {
                    val elapsed = Duration.between(Instant.parse(it), Instant.now())
                    // toMinutes truncates, so 0 through 10 covers roughly the last 11 minutes. An
                    // older or unparseable timestamp counts as offline.
                    elapsed.toMinutes() in 0..10
                }.getOrDefault(false)
            } ?: false,
            gender = gender,
            pronouns = pronouns,
            municipality = municipality,
            occupation = occupation,
            university = university,
            instagramUsername = instagramUsername,
            spotifyUrl = spotifyUrl,
            intent = intent,
            createdAt = createdAt,
            imageUrls = imageUrls
        )
    }

    /**
     * Checks the age range inclusively, then each other filter only when it is set. Gender, intent
     * and interest compare ignoring case, and province compares exactly. Example: minAge 25 and
     * maxAge 30 keep ages 25 through 30.
     */
    private fun filterFor(
        profiles: List<Profile>,
        filters: DiscoveryFilters
    ): List<Profile> {
        return profiles.filter { profile ->
            profile.age in filters.minAge..filters.maxAge &&
                (filters.province == null || profile.province == filters.province) &&
                (filters.gender == null || profile.gender.equals(filters.gender, ignoreCase = true)) &&
                (filters.intent == null || profile.intent.equals(filters.intent, ignoreCase = true)) &&
                (filters.interest == null || profile.interests.any { it.equals(filters.interest, ignoreCase = true) }) &&
                (!filters.verifiedOnly || profile.isVerified)
        }
    }

    /**
     * Adds the distance rule: a card must appear in the distance map, and it passes when its
     * distance is null or at most maxDistanceKm. Example: with a 25 km limit, 25 passes, 26 fails
     * and null passes.
     */
    private fun filterFor(
        profiles: List<Profile>,
        filters: DiscoveryFilters,
        distances: Map<String, Int?>
    ): List<Profile> {
        return filterFor(profiles, filters).filter { profile ->
            distances.containsKey(profile.id) &&
                (distances[profile.id]?.let { distance -> distance <= filters.maxDistanceKm } ?: true)
        }
    }

    private fun distanceLabel(distanceKm: Int?): String = DistanceBuckets.label(distanceKm)

    /**
     * Maps the stored preferences row back onto DiscoveryFilters, with the preferred columns
     * filling gender, intent, province and interest.
     */
    private fun RemotePreferencesDto.toFilters(): DiscoveryFilters {
        return DiscoveryFilters(
            minAge = minAge,
            maxAge = maxAge,
            province = preferredProvince,
            verifiedOnly = verifiedOnly,
            maxDistanceKm = maxDistanceKm,
            gender = preferredGender,
            intent = preferredIntent,
            interest = preferredInterest
        )
    }

    private companion object {
        /**
         * Row limit for discovery, loadMore and explore requests. A page of exactly this size is
         * taken to mean more rows may follow.
         */
        const val PAGE_SIZE = 60
    }
}

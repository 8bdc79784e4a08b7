/*
 * Checks the pure discovery rules and the repository used when no backend is configured.
 * DistanceBuckets turns a kilometre count into a label and says which labels count as nearby.
 * ExploreCategoryPolicy decides whether one profile belongs to an Explore category.
 * UnconfiguredProfileRepository must keep updating its state flow with fixed messages instead of
 * failing. The first two tests need neither Android nor coroutines; the last wraps its calls in
 * runBlocking.
 */
package com.ixvabex.app

import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.DistanceBuckets
import com.ixvabex.app.core.model.ExploreCategoryPolicy
import com.ixvabex.app.core.model.Profile
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveryRulesTest {
    /**
     * Only creation time, interests and occupation vary, so a match can only come from the
     * argument under test.
     */
    private fun profile(createdAt: String? = null, interests: List<String> = emptyList(), occupation: String? = null) =
        Profile("p", "Ana", 25, "Santo Domingo", "", "", "", interests, isVerified = false, isOnline = false, occupation = occupation, createdAt = createdAt)

    @Test
    fun distanceBucketsAreInclusiveUpperBounds() {
        // Each bucket's upper bound is inclusive: 2 stays in "2 km" but 3 moves up to "5 km", and
        // 10 is still "10 km" while 11 is "Más lejos"; null has its own label.
        assertEquals(
            listOf("Distancia no disponible", "2 km", "2 km", "5 km", "5 km", "10 km", "10 km", "Más lejos"),
            listOf(null, 0, 2, 3, 5, 6, 10, 11).map(DistanceBuckets::label),
        )
        assertEquals(listOf(true, true, true, false, false), listOf("2 km", "5 km", "10 km", DistanceBuckets.FAR, DistanceBuckets.UNKNOWN).map(DistanceBuckets::isNearby))
    }

    @Test
    fun exploreCategoryEdges() {
        val now = Instant.parse("2024-06-30T12:00:00Z")
        // Passing now pins the clock, so the age of each creation time is exact.
        fun new(created: String?) = ExploreCategoryPolicy.matches("Nuevos", profile(created), null, now)
        // Thirty days and twenty-three hours old still counts as new, but thirty-one days does
        // not; a future time, an unparsable text and a missing one are all rejected.
        assertEquals(
            listOf(true, false, false, false, false),
            listOf(now.minus(Duration.ofDays(30).plusHours(23)).toString(), now.minus(Duration.ofDays(31)).toString(), now.plus(Duration.ofDays(2)).toString(), "ayer", null).map(::new),
        )
        // The near category uses the same 10 km edge as the buckets, and an unknown distance never
        // qualifies.
        assertEquals(listOf(true, false, false), listOf(10, 11, null).map { ExploreCategoryPolicy.matches("Cerca de mí", profile(), it) })
        // Either an occupation or an interest qualifies, and the lower-case interest labels below
        // show that the comparison ignores case.
        assertEquals(true, ExploreCategoryPolicy.matches("Emprendedores", profile(occupation = "Emprendedora digital"), null))
        assertEquals(true, ExploreCategoryPolicy.matches("Emprendedores", profile(interests = listOf("emprendedores")), null))
        assertEquals(true, ExploreCategoryPolicy.matches("Playa", profile(interests = listOf("playa")), null))
        // An unrelated interest leaves the profile out.
        assertEquals(false, ExploreCategoryPolicy.matches("Playa", profile(interests = listOf("Música")), null))
    }

    @Test
    fun unconfiguredRepositoryKeepsTheScreensWithItsMessage() = runBlocking {
        val repository = UnconfiguredProfileRepository()
        // The flow is taken before any call and read afterwards, so every assertion sees the same
        // state updated in place.
        val state = repository.observeAppState()
        repository.loadInitialData()
        repository.like(profile())
        // A like leaves the not-configured message in statusMessage instead of throwing.
        assertEquals("Configura Supabase para habilitar el descubrimiento real.", state.value.statusMessage)
        repository.loadExplore("Nuevos")
        // Explore still records the chosen category while reporting its own message.
        assertEquals("Nuevos" to "Configura Supabase para habilitar Explorar real.", state.value.run { activeExploreCategory to exploreStatusMessage })
        // Filters are kept in state even without a backend, and loading has ended after all the
        // calls.
        repository.updateFilters(DiscoveryFilters(minAge = 30))
        assertEquals(30, state.value.filters.minAge)
        assertEquals(false, state.value.isLoading)
    }
}

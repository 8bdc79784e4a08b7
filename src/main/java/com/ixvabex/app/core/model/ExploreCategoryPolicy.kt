/*
 * Decides whether a profile fits an explore category; five names have fixed rules, and any other
 * name matches the profile's interests ignoring case.
 */
package com.ixvabex.app.core.model

import java.time.Duration
import java.time.Instant

object ExploreCategoryPolicy {

    fun matches(
        category: String,
        profile: Profile,
        distanceKm: Int?,
        now: Instant = Instant.now()
    ): Boolean =
        when (category) {
            "Cerca de mí" -> distanceKm != null && distanceKm <= 10
            "Nuevos" -> {
                val created = profile.createdAt ?: return false
                // A missing or unparsable createdAt yields false instead of throwing.
                runCatching {
                    // toDays truncates, so 30.9 days still counts; a future date gives negative
                    // days and fails.
                    val days = Duration.between(Instant.parse(created), now).toDays()
                    days in 0..30
                }.getOrDefault(false)
            }
            "Verificados" -> profile.isVerified
            "Universitarios" -> !profile.university.isNullOrBlank()
            "Emprendedores" -> {
                // An occupation containing "emprend" also qualifies, e.g. "Emprendedora".
                profile.interests.any { it.equals("Emprendedores", ignoreCase = true) } ||
                    (profile.occupation ?: "").contains("emprend", ignoreCase = true)
            }
            else -> profile.interests.any { it.equals(category, ignoreCase = true) }
        }
}

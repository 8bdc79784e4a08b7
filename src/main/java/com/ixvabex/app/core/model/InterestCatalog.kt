/*
 * Fixed lists of interest and explore-category labels.
 */
package com.ixvabex.app.core.model

object InterestCatalog {
    val profileInterests = listOf(
        "Música", "Playa", "Viajes", "Viajeros", "Fitness", "Comida",
        "Cine", "Gaming", "Deportes", "Fiesta", "Emprendedores"
    )

    /**
     * The first five entries get ExploreCategoryPolicy's fixed rules; the rest fall through to
     * interest matching.
     */
    val exploreCategories = listOf(
        "Cerca de mí", "Nuevos", "Verificados", "Universitarios", "Emprendedores",
        "Música", "Playa", "Fitness", "Viajeros", "Comida", "Cine", "Gaming", "Deportes", "Fiesta"
    )
}

/*
 * A fixed, read-only list of 32 province display names.
 */
package com.ixvabex.app.core.model

/**
 * Distrito Nacional sits last; names keep their accents, so a plain string equals an entry only
 * when its spelling is identical.
 */
val DominicanProvinces = listOf(
    "Azua",
    "Baoruco",
    "Barahona",
    "Dajabón",
    "Duarte",
    "Elías Piña",
    "El Seibo",
    "Espaillat",
    "Hato Mayor",
    "Hermanas Mirabal",
    "Independencia",
    "La Altagracia",
    "La Romana",
    "La Vega",
    "María Trinidad Sánchez",
    "Monseñor Nouel",
    "Monte Cristi",
    "Monte Plata",
    "Pedernales",
    "Peravia",
    "Puerto Plata",
    "Samaná",
    "San Cristóbal",
    "San José de Ocoa",
    "San Juan",
    "San Pedro de Macorís",
    "Sánchez Ramírez",
    "Santiago",
    "Santiago Rodríguez",
    "Santo Domingo",
    "Valverde",
    "Distrito Nacional"
)

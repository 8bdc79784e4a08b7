/*
 * Wraps content in MaterialTheme, picking the dark or light color scheme from the system setting
 * on each composition, and installs the app's shapes and typography so every Material3 component
 * below reads them.
 */
package com.ixvabex.app.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Coral,
    onPrimary = Color.White,
    secondary = CaribbeanBlue,
    tertiary = Mango,
    background = SurfaceLight,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    outline = BorderLight
)

/**
 * Unlike the light scheme, this leaves onPrimary and outline to darkColorScheme's defaults, as it
 * does every other role it does not set.
 */
private val DarkColors = darkColorScheme(
    primary = Coral,
    secondary = CaribbeanBlue,
    tertiary = Mango,
    background = Ink,
    onBackground = Color.White,
    surface = SurfaceDark,
    onSurface = Color.White
)

@Composable
fun IxvabexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        shapes = IxvabexShapes,
        typography = IxvabexTypography,
        content = content
    )
}

/*
 * Brand palette used by Theme.kt's color schemes; each value is an ARGB literal with an FF alpha
 * byte, so all are fully opaque.
 */
package com.ixvabex.app.core.designsystem

import androidx.compose.ui.graphics.Color

val Coral = Color(0xFFFF6B6B)
val CoralDark = Color(0xFFE85757)
val Mango = Color(0xFFFFB86B)
val CaribbeanBlue = Color(0xFF6EC6D9)
/**
 * Ink is both the dark background and the light-mode text color.
 */
val Ink = Color(0xFF17171B)
val Slate = Color(0xFF6B6B76)
val SurfaceLight = Color(0xFFFFFBFC)
val SurfaceDark = Color(0xFF1D1D22)
val BorderLight = Color(0xFFE9E7EA)
val Success = Color(0xFF35B58A)

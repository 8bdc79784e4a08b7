/*
 * Shared spacing and corner-radius values in dp; cardRadius and smallRadius equal the large and
 * small shapes.
 */
package com.ixvabex.app.core.designsystem

import androidx.compose.ui.unit.dp

object IxvabexDimensions {
    val pageHorizontal = 20.dp
    val cardRadius = 28.dp
    val smallRadius = 14.dp
    val screenTop = 18.dp
    val spacingXs = 6.dp
    val spacingSm = 10.dp
    val spacingMd = 16.dp
    val spacingLg = 24.dp
}

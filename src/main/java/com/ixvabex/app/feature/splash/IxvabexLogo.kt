/*
 * Draws the app's wordmark as plain text at the theme's display size in the heaviest weight.
 */
package com.ixvabex.app.feature.splash

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// White, to stand on the splash's coral-to-mango gradient.
@Composable
fun IxvabexLogo() {
    Text("IXVABEX", color = Color.White, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Black)
}

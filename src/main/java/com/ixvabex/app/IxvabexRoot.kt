/*
 * Builds the top of the composable tree: the theme is applied first, so the Surface and every
 * screen below it read its color scheme and type.
 */
package com.ixvabex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.ixvabex.app.core.designsystem.IxvabexTheme

// MainActivity's content: the app inside the IXVABEX theme, on the theme's background.
@Composable
fun IxvabexRoot() {
    IxvabexTheme {
        Surface(color = MaterialTheme.colorScheme.background) {
            IxvabexApp()
        }
    }
}

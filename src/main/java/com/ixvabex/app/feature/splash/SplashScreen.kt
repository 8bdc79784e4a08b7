/*
 * Shows a full-screen coral-to-mango gradient, fades in the logo once composed, then calls
 * onFinished after a fixed delay.
 */
package com.ixvabex.app.feature.splash

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.ixvabex.app.core.designsystem.Coral
import com.ixvabex.app.core.designsystem.Mango
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when the screen enters composition; starting visible as
    // false and flipping it here is what lets the fade-in play.
    LaunchedEffect(Unit) {
        visible = true
        // Waits 1100 milliseconds; if the screen leaves composition first, the coroutine is
        // cancelled and onFinished is never called.
        delay(1100)
        onFinished()
    }

    Column(
        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Coral, Mango))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AnimatedVisibility(visible = visible, enter = fadeIn()) {
            IxvabexLogo()
        }
    }
}

package com.ixvabex.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (README): MainActivity with the Supabase stand-in up. Waits past the splash, prints what
 * the screen shows and, with native graphics (-Drobolectric.graphicsMode=NATIVE, where Robolectric has its native
 * runtime), writes a screenshot. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForText("Continuar con Google")
        println(compose.screenText())
        // Any graphics mode other than NATIVE stops after printing, because captureWindow's
        // PixelCopy needs native graphics.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        val out = File("target/screenshots/start.png")
        // The path is relative to the working directory, so mkdirs creates target/screenshots
        // there on first run.
        out.parentFile!!.mkdirs()
        out.outputStream().use { captureWindow(compose.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${out.absolutePath}")
    }
}

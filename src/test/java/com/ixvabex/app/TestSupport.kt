/*
 * Shared helpers for the Robolectric UI tests: polling waits built on ComposeTestRule.waitUntil, a
 * text dump of every compose root, a window capture that avoids captureToImage, and StandInRule,
 * which resets process-wide state before each test. The waits only check the semantics tree, so
 * they rely on the main looper being driven between checks, which await does explicitly through
 * waitForIdle. StandInRule must run before any rule that launches an activity, or the app reads
 * state left over from the previous test.
 */
package com.ixvabex.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.stub.SupabaseStandIn
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** How many nodes show [text] (substring match), without failing when there is none. */
fun ComposeTestRule.countText(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().size

/** Waits (advancing the compose clock and the looper) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = false) {
    // waitUntil throws ComposeTimeoutException when the text has not shown within the timeout,
    // which fails the test.
    waitUntil(timeoutMs) { countText(text, substring) > 0 }
}

/** waitUntil that lets the main looper run (the app's network answers arrive through it) between checks. */
fun ComposeTestRule.await(timeoutMs: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMs) { waitForIdle(); condition() }

/** The semantics tree of every root (a dialog adds a root of its own). */
fun ComposeTestRule.screenText(): String {
    // Each root is printed on its own, so a dialog's content appears after the activity's tree.
    val roots = onAllNodes(isRoot())
    return (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() }
}

/**
 * What onRoot().captureToImage() does, without its forced redraw (it times out under Robolectric's paused
 * looper): PixelCopy of the window, then idle the main looper for the callback. Needs native graphics.
 */
fun captureWindow(activity: Activity): Bitmap {
    val window = activity.window
    // Sized to the decor view, so this must run after layout; a zero width or height makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    // -1 stays only if the callback never ran, which then fails the assertion below.
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The PixelCopy callback is posted to the paused main looper, so nothing arrives until it is
    // idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
    return bitmap
}

/**
 * The Supabase stand-in up and empty, and no session left in memory from an earlier test (the app's objects
 * outlive one test inside Robolectric's sandbox). Order it before the compose rule that launches the activity.
 */
class StandInRule : ExternalResource() {
    override fun before() {
        // AndroidViewModelFactory keeps the first test's Application in a static: view models would read its prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        SupabaseStandIn.start()
        SupabaseStandIn.reset()
        SessionManager.close()
    }
}

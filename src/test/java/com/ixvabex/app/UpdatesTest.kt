package com.ixvabex.app

import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixvabex.app.data.remote.ApkUpdateDownloader
import com.ixvabex.app.data.remote.RemoteUpdate
import com.ixvabex.app.data.remote.RemoteUpdateChecker
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Replaces Build.SUPPORTED_ABIS by reflection; the array order is the device's order of
     * preference.
     */
    private fun abis(vararg abis: String) = ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(*abis))

    /** The download switches to Dispatchers.Main for progress: run it off the main thread and idle the paused looper. */
    private fun download(url: String, progress: MutableList<Int>): Result<File> {
        val context = ApplicationProvider.getApplicationContext<IxvabexApplication>()
        // supplyAsync runs on the common pool, off the main thread; runCatching keeps any failure
        // inside the Result instead of completing the future exceptionally.
        val done = CompletableFuture.supplyAsync { runCatching { runBlocking { ApkUpdateDownloader.download(context, url) { progress += it } } } }
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        // poll waits up to 50 ms for new main-thread messages and idle runs them, so progress
        // callbacks keep flowing until the download ends.
        while (!done.isDone) { looper.poll(50); looper.idle() }
        return done.get()
    }

    @Test
    fun checkFindsVersion66ForThisAbiAndDownloadsIt() {
        abis("arm64-v8a", "armeabi-v7a")
        // arm64-v8a comes first in the ABI list set above, so its APK is expected.
        val expected = RemoteUpdate(66, "1.1.0", "https://updates.example/#descarga", "https://updates.example/ixvabex-66-arm64-v8a.apk")
        assertEquals(expected, runBlocking { RemoteUpdateChecker.fetchLatest() })
        assertEquals(expected, runBlocking { RemoteUpdateChecker.check() })

        val progress = mutableListOf<Int>()
        val file = download(expected.apkUrl, progress).getOrThrow()
        assertEquals(ApplicationProvider.getApplicationContext<IxvabexApplication>().cacheDir, file.parentFile)
        assertArrayEquals(File("stubs/updates/ixvabex-66-arm64-v8a.apk").readBytes(), file.readBytes())
        assertEquals(100, progress.last())
        // Progress must never go down, and the last value must be 100.
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun selectApkUrlFollowsDeviceAbisThenUniversalThenFallback() {
        val all = JSONObject(mapOf("universal" to "U", "arm64-v8a" to "A64", "armeabi-v7a" to "V7", "x86_64" to "X64", "x86" to ""))
        abis("x86_64", "arm64-v8a")
        // x86_64 is the first device ABI and has an entry, so its URL wins even though arm64-v8a
        // also matches.
        assertEquals("X64", RemoteUpdateChecker.selectApkUrl(all, "F"))
        abis("mips", "armeabi")
        // Neither ABI is a key; the test expects armeabi to take the armeabi-v7a entry ahead of
        // universal.
        assertEquals("V7", RemoteUpdateChecker.selectApkUrl(all, "F"))
        abis("x86")
        // The x86 entry is empty, so it counts as absent and universal is used.
        assertEquals("U", RemoteUpdateChecker.selectApkUrl(all, "F"))
        // An empty ABI entry and no universal key leave only the fallback.
        assertEquals("F", RemoteUpdateChecker.selectApkUrl(JSONObject(mapOf("x86" to "")), "F"))
        assertEquals("F", RemoteUpdateChecker.selectApkUrl(null, "F"))
    }

    @Test
    fun downloaderRefusesOtherSourcesAndFailedAnswers() {
        // A foreign host, plain http on the right host, and a host that merely starts with the
        // right name must all fail the same way.
        for (url in listOf("https://evil.example/x.apk", "http://updates.example/ixvabex-66-universal.apk", "https://updates.example.evil/x.apk")) {
            val error = download(url, mutableListOf()).exceptionOrNull()
            assertTrue(url, error is IllegalArgumentException && error.message == "Fuente de actualización no válida.")
        }
        val progress = mutableListOf<Int>()
        val missing = download("https://updates.example/ixvabex-67-universal.apk", progress).exceptionOrNull()
        assertTrue(missing is IllegalStateException && missing.message == "No se pudo descargar la actualización (404).")
        // The 404 is refused before any progress is reported.
        assertEquals(emptyList<Int>(), progress)
        // The same progress list is reused, which works because the 404 case left it empty.
        val empty = download("https://updates.example/empty.apk", progress).exceptionOrNull()
        assertEquals("La actualización descargada está vacía.", empty?.message)
    }
}

package com.ixvabex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.ixvabex.app.core.analytics.Analytics
import com.ixvabex.app.data.remote.SupabaseStorageUrls
import com.ixvabex.app.data.remote.VideoRemoteUploadBody
import java.io.File
import kotlin.random.Random
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class StorageUrlsTest {
    @Test
    fun resolveKeepsBlankAndAbsoluteAndPutsTheRestUnderStorageV1() {
        // Every relative form below must resolve to this full URL under the project's storage
        // base.
        val signed = "https://project.supabase.example/storage/v1/object/sign/b/p.jpg?token=t"
        // Blank input stays blank after trimming instead of becoming the bare storage base.
        assertEquals("", SupabaseStorageUrls.resolve("   "))
        // An absolute URL is only trimmed, even when it points off the project.
        assertEquals("http://cdn.example/a.jpg", SupabaseStorageUrls.resolve(" http://cdn.example/a.jpg "))
        assertEquals(signed, SupabaseStorageUrls.resolve(signed))
        // A leading /storage/v1 is not doubled, and a leading slash or none gives the same result.
        assertEquals(signed, SupabaseStorageUrls.resolve("/storage/v1/object/sign/b/p.jpg?token=t"))
        assertEquals(signed, SupabaseStorageUrls.resolve("/object/sign/b/p.jpg?token=t"))
        assertEquals(signed, SupabaseStorageUrls.resolve("object/sign/b/p.jpg?token=t"))
        // A double leading slash is not treated as a scheme-relative URL: the path is put under
        // storage/v1 with the extra slash collapsed.
        assertEquals("https://project.supabase.example/storage/v1/b/p.jpg", SupabaseStorageUrls.resolve("//b/p.jpg"))
    }
}

/** Serves files of the cache dir by name, the way a document provider hands out a picked video. */
class CacheFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class StorageAndUploadTest {
    @Test
    fun uploadBodyStreamsTheVideoWithProgressAndLength() {
        // The authority must match the one in the URI built below, or the resolver finds no
        // provider.
        Robolectric.setupContentProvider(CacheFileProvider::class.java, "com.ixvabex.test.videos")
        val context = RuntimeEnvironment.getApplication()
        // Seed 7 gives the same 20,000 bytes on every run, so failures reproduce.
        val bytes = Random(7).nextBytes(20_000)
        File(context.cacheDir, "clip.mp4").writeBytes(bytes)
        val progress = mutableListOf<Pair<Long, Long>>()
        val body = VideoRemoteUploadBody(context.contentResolver, Uri.parse("content://com.ixvabex.test.videos/clip.mp4")) { sent, total ->
            progress += sent to total
        }
        assertEquals(20_000L, body.contentLength())
        assertEquals("video/mp4", body.contentType().toString())
        val sink = Buffer()
        body.writeTo(sink)
        assertArrayEquals(bytes, sink.readByteArray())
        // More than one callback shows the body is written in chunks, not in one piece.
        assertTrue(progress.size > 1)
        assertEquals(20_000L to 20_000L, progress.last())
        // Each callback reports the full 20,000 as total, and the sent counts never go down.
        assertTrue(progress.all { it.second == 20_000L } && progress.map { it.first } == progress.map { it.first }.sorted())
    }

    @Test
    fun analyticsLogsOnlySurfaceAndKind() {
        // profile_id and email are passed only to prove they are dropped from the log.
        Analytics.track("like_sent", mapOf("kind" to "special", "profile_id" to "p-1", "surface" to "discovery", "email" to "a@b.c"))
        val logs = ShadowLog.getLogsForTag("IxvabexAnalytics")
        // One DEBUG line holding kind and surface, in that order.
        assertEquals(listOf(Log.DEBUG to "like_sent {kind=special, surface=discovery}"), logs.map { it.type to it.msg })
    }
}

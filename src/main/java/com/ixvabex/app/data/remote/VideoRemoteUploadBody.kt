/*
 * Streams a video from a content Uri into an OkHttp request body as video/mp4, reporting
 * cumulative bytes written after each chunk.
 */
package com.ixvabex.app.data.remote

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException

class VideoRemoteUploadBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val onProgress: (Long, Long) -> Unit
) : RequestBody() {
    /**
     * Opens the asset descriptor only to read its length; a null descriptor yields -1, meaning
     * unknown length.
     */
    override fun contentLength(): Long =
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L

    override fun contentType(): MediaType? = "video/mp4".toMediaType()

    override fun writeTo(sink: BufferedSink) {
        // Read once before streaming, so every progress callback reports the same total, which may
        // be -1.
        val length = contentLength()
        val input = resolver.openInputStream(uri) ?: throw IOException("No se pudo leer el vídeo seleccionado.")
        input.use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var uploaded = 0L
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                sink.write(buffer, 0, count)
                uploaded += count
                onProgress(uploaded, length)
            }
        }
    }
}

package com.ixvabex.app.data.remote

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object ApkUpdateDownloader {
    suspend fun download(
        context: Context,
        url: String,
        onProgress: suspend (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        require(url.startsWith("https://updates.example/")) { "Fuente de actualización no válida." }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            requestMethod = "GET"
        }
        try {
            check(connection.responseCode in 200..299) {
                "No se pudo descargar la actualización (${connection.responseCode})."
            }
            val total = connection.contentLengthLong
            val output = File(context.cacheDir, "ixvabex-update.apk")
            connection.inputStream.use { input ->
                output.outputStream().use { target ->
                    val buffer = ByteArray(32 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        target.write(buffer, 0, read)
                        copied += read
                        if (total > 0L) {
                            val percent = ((copied * 100L) / total).toInt().coerceIn(0, 100)
                            withContext(Dispatchers.Main) { onProgress(percent) }
                        }
                    }
                }
            }
            check(output.length() > 0L) { "La actualización descargada está vacía." }
            withContext(Dispatchers.Main) { onProgress(100) }
            output
        } finally {
            connection.disconnect()
        }
    }
}

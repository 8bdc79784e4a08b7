package com.ixvabex.app.data.remote

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Chequeo de actualización: consulta `update.json` y expone la versión remota para que la UI
 * decida si ofrecer la actualización.
 */
object RemoteUpdateChecker {

    private const val manifestUrl = "https://updates.example/update.json"

    /**
     * Selecciona la URL del APK correcta para este dispositivo.
     * Prioriza la específica por ABI según los [Build.SUPPORTED_ABIS] soportados.
     * @param apkUrls    objeto JSON con claves por ABI: universal, arm64-v8a, armeabi-v7a, x86, x86_64.
     * @param fallback   valor del campo `apkUrl` si no hay URL por ABI ni universal.
     */
    fun selectApkUrl(apkUrls: JSONObject?, fallback: String): String {
        // Keeps the device's ABI preference order, maps legacy "armeabi" to the armeabi-v7a key
        // and drops unknown ABIs. For example, [arm64-v8a, armeabi] gives [arm64-v8a,
        // armeabi-v7a].
        val abiOrder = Build.SUPPORTED_ABIS.mapNotNull { abi ->
            when (abi) {
                "arm64-v8a" -> "arm64-v8a"
                "armeabi-v7a", "armeabi" -> "armeabi-v7a"
                "x86_64" -> "x86_64"
                "x86" -> "x86"
                else -> null
            }
        }
        // The first non-blank per-ABI URL wins. A missing key yields an empty string, which the
        // blank check skips.
        for (key in abiOrder) {
            val url = apkUrls?.optString(key)
            if (url != null && url.isNotBlank()) return url
        }
        val universal = apkUrls?.optString("universal")
        if (universal != null && universal.isNotBlank()) return universal
        // The fallback can itself be blank, since fetchLatest passes "" when apkUrl is absent.
        return fallback
    }

    /**
     * @return el [RemoteUpdate] si hay una versión más nueva que la instalada,
     *         o null si está al día o no se pudo consultar (silencioso).
     */
    suspend fun check(): RemoteUpdate? {
        val remote = fetchLatest() ?: return null
        // 65 = versionCode de la build instalada
        if (remote.versionCode <= 65) return null
        return remote
    }

    /**
     * Descarga y parsea el último manifest sin condicionar a la versión instalada.
     * @return el [RemoteUpdate] más reciente, o null si falla la consulta (silencioso).
     */
    suspend fun fetchLatest(): RemoteUpdate? = withContext(Dispatchers.IO) {
        // Timeouts, network errors and malformed JSON all end as null through getOrNull.
        runCatching {
            val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
            }
            conn.inputStream.bufferedReader().use { reader ->
                if (conn.responseCode !in 200..299) return@runCatching null
                val json = reader.readText()
                val obj = JSONObject(json)
                // A missing versionCode becomes 0, so check() never reports it as newer.
                val remoteCode = obj.optInt("versionCode", 0)
                val apkUrlsObj = obj.optJSONObject("apkUrls")
                val resolvedApkUrl = selectApkUrl(apkUrlsObj, obj.optString("apkUrl", ""))
                RemoteUpdate(
                    versionCode = remoteCode,
                    versionName = obj.optString("versionName", "Nueva versión"),
                    url = obj.optString("url", "https://updates.example/#descarga"),
                    apkUrl = resolvedApkUrl,
                )
            }
        }.getOrNull()
    }
}

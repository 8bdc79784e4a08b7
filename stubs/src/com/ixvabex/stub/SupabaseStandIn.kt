// Stand-in for the Supabase project the app talks to (tests and the start command only): the server itself.
// TLS on 127.0.0.1:443 for the hosts the code names (stubs/hosts points them here), routing by host and path,
// the apikey rule, JSON in and out, and the Kotlin calls a test makes (start/reset, SMS codes, grants, rows).
package com.ixvabex.stub

import com.squareup.moshi.Moshi
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves Supabase-style HTTPS traffic from a MockWebServer, with every request going through
 * handle and route under one shared lock that also guards the store, auth, storage and realtime
 * state. route picks a handler by the Host header and the first two path segments. Only the OAuth
 * authorize page, signed object reads and update files get through without an apikey. start must
 * run before any request: it loads the keystore named by a system property, and it first closes
 * any running copy that another class loader left in the system properties. The test helpers
 * change the same state directly, outside any caller's session.
 */
object SupabaseStandIn {
    /** Access-token lifetime; tests shorten it (or set -Dixvabex.stub.tokenTtlSeconds) to see refreshes. */
    @Volatile
    var tokenTtlSeconds: Long = System.getProperty("ixvabex.stub.tokenTtlSeconds")?.toLongOrNull() ?: 3600

    /** REST requests still to be answered 503, as a backend out of service answers them; open sockets stay up. */
    @Volatile
    var restRefusals: Int = 0

    /** One lock for the whole store: MockWebServer serves each connection on its own thread. */
    internal val lock = Any()
    internal val store = Store()
    internal val auth = Auth()
    internal val storage = Storage()
    internal val realtime = Realtime()
    private val rest = Rest()
    private var server: MockWebServer? = null
    /** Where the running copy leaves its off switch, in the JVM-wide system properties. */
    private const val RUNNING = "ixvabex.stub.running"
    private val running = AutoCloseable { shutdown() }
    private val PASSWORD = "changeit".toCharArray()

    /** Starts once; later calls find it running (tests in one JVM share it). */
    @Synchronized
    fun start() {
        if (server != null) return
        // Robolectric loads a copy of this class in each sandbox: the copy that starts last takes the port over.
        (System.getProperties()[RUNNING] as? AutoCloseable)?.close()
        val keyStorePath = requireNotNull(System.getProperty("ixvabex.stub.keystore")) {
            "ixvabex.stub.keystore no está definido (lo pone el argLine de surefire)."
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        File(keyStorePath).inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            // HTTP/1.1 only: every request then carries a Host header, and WebSockets need it anyway.
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            start(InetAddress.getByName(System.getProperty("ixvabex.stub.address") ?: "127.0.0.1"), 443)
        }
        System.getProperties()[RUNNING] = running
        log("escuchando en https://127.0.0.1:443")
    }

    @Synchronized
    fun shutdown() {
        synchronized(lock) { realtime.reset() }
        server?.shutdown()
        server = null
        System.getProperties().remove(RUNNING, running)
    }

    /** Empties every table, account, object and socket, and refuses nothing; interests are seeded again. */
    fun reset(): Unit = synchronized(lock) {
        restRefusals = 0
        store.reset()
        auth.reset()
        storage.reset()
        realtime.reset()
    }

    /** The last code "sent" by SMS to [phone] (the gateway is a device service: the stand-in keeps it). */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { auth.smsCodes[phone] }

    /** What the payment backend would do: an active subscription row for the profile. */
    fun grantSubscription(profileId: String, plan: String, endsAt: Instant?): Unit = synchronized(lock) {
        store.insert(
            "subscriptions",
            mapOf("profile_id" to profileId, "plan" to plan, "status" to "active", "starts_at" to store.now(), "ends_at" to endsAt?.toString()),
        )
    }

    /** What the payment backend would do: an active boost row, and the profile shows it until [endsAt]. */
    fun grantBoost(profileId: String, endsAt: Instant): Unit = synchronized(lock) {
        store.insert(
            "boosts",
            mapOf("profile_id" to profileId, "status" to "active", "starts_at" to store.now(), "ends_at" to endsAt.toString()),
        )
        store.rows("profiles").filter { it["id"] == profileId }.forEach { it["boosted_until"] = endsAt.toString() }
    }

    /** An auth user made directly (no session), for seeding other people; returns its id. */
    fun createUser(email: String, password: String): String = synchronized(lock) { auth.createUser(email, password, null).id }

    /** A row inserted as the database would (defaults, keys, triggers) but without a caller's policies. */
    fun insertRow(table: String, values: Map<String, Any?>): Map<String, Any?> =
        synchronized(lock) { store.insert(table, values).toMap() }

    /** An update as the database would make it (constraints, activation rule), without a caller's policies. */
    fun updateRow(table: String, id: String, changes: Map<String, Any?>): Unit = synchronized(lock) {
        store.table(table).let { t -> store.update(t, t.rows.first { it["id"] == id }, changes) }
    }

    /** An object stored as an upload would store it, for seeding other people's photos. */
    fun putObject(bucket: String, path: String, bytes: ByteArray): Unit =
        synchronized(lock) { storage.objects["$bucket/$path"] = Storage.StoredObject(bytes, "image/jpeg") }

    /** Copies of a table's rows, for a test's assertions. */
    fun rows(table: String): List<Map<String, Any?>> = synchronized(lock) { store.rows(table).map { it.toMap() } }

    /** The bytes stored at bucket/path, or null. */
    fun storedObject(bucket: String, path: String): ByteArray? = synchronized(lock) { storage.objects["$bucket/$path"]?.bytes }

    private fun handle(request: RecordedRequest): MockResponse = try {
        val call = Call(request)
        synchronized(lock) { route(call) }
    } catch (e: HttpError) {
        failure(e.status, e.message.orEmpty())
    } catch (e: Exception) {
        log("error interno en ${request.method} ${request.path}: $e")
        failure(500, e.toString())
    }

    private fun route(call: Call): MockResponse {
        val path = call.url.pathSegments.filter { it.isNotEmpty() }
        // The hosts the code names all resolve here; the request's own Host header tells them apart.
        if (call.host == "updates.example") return storage.serveUpdateFile(path)
        // A browser or image loader sends no apikey: the OAuth page and signed objects are opened like that.
        if (call.method == "GET" && path.take(2) == listOf("auth", "v1") && path.getOrNull(2) == "authorize") return auth.authorize(call)
        // Signed URLs come back relative to the storage API, and the app puts them on either host, with or
        // without the /storage/v1 prefix.
        val storagePath = if (path.take(2) == listOf("storage", "v1")) path.drop(2) else path
        if (call.method == "GET" && storagePath.take(2) == listOf("object", "sign")) return storage.serveSigned(call, storagePath)
        val apikey = call.header("apikey") ?: call.url.queryParameter("apikey")
        // Only the key's presence is checked, so any non-blank apikey passes whatever its value,
        // unlike Supabase, whose gateway answers 401 to a key it does not recognise.
        if (apikey.isNullOrBlank()) throw HttpError(401, "No API key found in request")
        val area = path.take(2).joinToString("/")
        return when {
            area == "auth/v1" -> auth.handle(call, path.drop(2))
            area == "rest/v1" && restRefusals > 0 -> {
                restRefusals--
                throw HttpError(503, "Service Unavailable")
            }
            area == "rest/v1" -> rest.handle(call, auth.requireUser(call), path.drop(2))
            area == "storage/v1" -> storage.handle(call, auth.requireUser(call), path.drop(2))
            area == "functions/v1" && call.host == "project-ref.example" -> functions(call, path.drop(2))
            path == listOf("realtime", "v1", "websocket") -> realtime.upgrade()
            else -> throw HttpError(404, "No existe ${call.method} /${path.joinToString("/")}")
        }
    }

    /** The one Edge Function: delete-account removes the caller's rows, stored objects and auth user. */
    private fun functions(call: Call, path: List<String>): MockResponse {
        val userId = auth.requireUser(call)
        if (call.method != "POST" || path != listOf("delete-account")) throw HttpError(404, "Function not found")
        store.profileIdOf(userId)?.let { profileId ->
            storage.deleteOwnedBy(profileId)
            store.deleteProfile(profileId)
        }
        store.rows("device_sessions").removeIf { it["user_id"] == userId }
        auth.deleteUser(userId)
        return json(200, mapOf("deleted" to true))
    }

    internal fun log(message: String) = println("[SupabaseStandIn] $message")
}

/** One request as the handlers read it. */
internal class Call(request: RecordedRequest) {
    val method: String = request.method.orEmpty()
    private val headers = request.headers
    // The request line holds only the path (requestUrl is built from the socket's own address): the name the
    // client asked for is in the Host header.
    val host: String = (headers["Host"] ?: request.requestUrl?.host.orEmpty()).substringBefore(':').lowercase()
    val url: HttpUrl = request.requestUrl!!
    val body: ByteArray = request.body.readByteArray()
    fun header(name: String): String? = headers[name]
    fun json(): Any? = if (body.isEmpty()) null else Json.read(body.decodeToString())
    @Suppress("UNCHECKED_CAST")
    fun jsonObject(): Map<String, Any?> = json() as? Map<String, Any?> ?: throw HttpError(400, "Se esperaba un objeto JSON")
}

internal class HttpError(val status: Int, message: String) : Exception(message)

internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    /** Whole numbers come back as Long, as PostgreSQL integers would. */
    fun read(text: String): Any? = normalise(runCatching { adapter.fromJson(text) }.getOrElse { throw HttpError(400, "JSON no válido") })
    fun write(value: Any?): String = adapter.toJson(value)

    private fun normalise(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key as String to normalise(it.value) }
        is List<*> -> value.map(::normalise)
        else -> value
    }
}

internal fun json(status: Int, body: Any?): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(Json.write(body))

internal fun empty(status: Int): MockResponse = MockResponse().setResponseCode(status)

/** GoTrue reads "msg", PostgREST and Storage "message": both are given. */
internal fun failure(status: Int, message: String): MockResponse =
    json(status, mapOf("code" to status, "msg" to message, "message" to message, "error" to message))

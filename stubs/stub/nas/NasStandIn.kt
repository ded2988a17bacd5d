// Stands in for the hosts the app talks to: the NAS device (its JSON API, its WebDAV share and its
// LAN announcement) and the cloud names the code uses (mapi.example, <nasId>.nas.example), all on
// one origin. Files live in the folder it is given; users, albums and tokens come from what the
// app sends and are kept in <folder>/.nas/state.json.
package stub.nas

import com.google.gson.Gson
import com.meltavex.app_ui_base.util.upgrade.UpgradeInfo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telvevel.protocol.model.StoreUser
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class NasStandIn(
    val root: File,
    port: Int = 0,
    /** The address announced and given as the device's address; the server listens on it. */
    val ip: String = "127.0.0.1",
    nasId: String? = null,
) {
    val gson = Gson()
    private val stateFile = File(root, ".nas/state.json")
    val state: NasState = stateFile.takeIf { it.exists() }
        ?.let { gson.fromJson(it.readText(), NasState::class.java) }
        ?: NasState(UUID.randomUUID().toString(), nasId ?: UUID.randomUUID().toString().take(8))
    private val server = HttpServer.create(InetSocketAddress(ip, port), 0)
    internal val media = NasMedia(this)
    private val api = NasApi(this)
    private val dav = NasDav(this)
    private val announcer = NasAnnouncer(this)

    val port: Int get() = server.address.port
    val origin: String get() = "http://$ip:$port"
    val relayHost: String get() = "${state.nasId}.nas.example"

    init {
        File(root, "common_share").mkdirs()
        save()
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(announce: Boolean = true): NasStandIn {
        server.start()
        if (announce) announcer.start()
        log("NAS stand-in ${state.nasId} serving ${root.absolutePath} on $origin")
        return this
    }

    fun stop() {
        announcer.stop()
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    /** The newest app release the update check answers with; null answers the asking version. */
    @Volatile
    var latestApp: UpgradeInfo? = null

    /** While set, an upload (PUT) waits (up to 30 s) for it to count down before it is answered. */
    @Volatile
    var holdUploads: java.util.concurrent.CountDownLatch? = null

    /** Whether uploads (PUT) are refused as by a full disk (507), the file not stored. */
    @Volatile
    var refuseUploads = false

    /** Whether the device is connected to its relay; gone, the relay answers every call with status 0. */
    @Volatile
    var online = true

    /** The last SMS code sent to phone (the stand-in prints it instead of sending it). */
    fun smsCode(phone: String): String? = api.smsCodes[phone]

    /**
     * Where the piece of the verify picture of key (by default the last one sent: the app's own
     * key is not known to a test) fits, in pixels from the left.
     */
    fun verifyGap(key: String? = null): Int? = api.verifyGaps[key ?: api.lastVerifyKey]

    @Synchronized
    fun save() {
        stateFile.parentFile.mkdirs()
        stateFile.writeText(gson.toJson(state))
    }

    /** The file under root for a device path; null when the path leaves root. */
    fun fileOf(path: String): File? {
        val base = root.toPath().toAbsolutePath().normalize()
        val p = base.resolve(path.trimStart('/')).normalize()
        return if (p.startsWith(base)) p.toFile() else null
    }

    /** The device path of a file under root, e.g. "/share_alice/MobileBackup/IMG_1.jpg". */
    fun pathOf(file: File): String =
        "/" + file.absoluteFile.toPath().normalize().let { root.absoluteFile.toPath().normalize().relativize(it) }
            .joinToString("/")

    fun account(token: String?): StoreUser? =
        state.tokens[token]?.let { a -> state.users.firstOrNull { it.account == a } }

    /** Every request served, as "METHOD uri" (the path and query the app sent). */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private fun serve(ex: HttpExchange) {
        val host = (ex.requestURI.host ?: ex.requestHeaders.getFirst("Host")?.substringBeforeLast(':') ?: ip)
            .lowercase()
        requests.add("${ex.requestMethod} ${ex.requestURI.rawPath}${ex.requestURI.rawQuery?.let { "?$it" } ?: ""}")
        log("${ex.requestMethod} ${ex.requestURI} (host $host)")
        try {
            when {
                host == CLOUD_HOST || ex.requestURI.path.startsWith("/web/") -> cloud(ex)
                host == relayHost && !online -> Call(ex, this).reply(null, 404, "设备不在线", status = 0)
                host == relayHost || host == ip || host == "localhost" || host.matches(IP_LITERAL) ->
                    if (!api.handle(ex)) dav.handle(ex)
                else -> ex.send(502, "unknown host $host".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            log("failed: ${ex.requestURI}: $e")
            runCatching { ex.send(500, e.toString().toByteArray(), "text/plain") }
        }
    }

    /**
     * mapi.example: where a NAS id is reached, the official group's QR picture, the update check;
     * and the app's web pages, on whichever host app.server names.
     */
    private fun cloud(ex: HttpExchange) {
        val c = Call(ex, this)
        when (ex.requestURI.path) {
            "/web_api/getApiAddress" -> {
                val ids = c.list("nas_id")
                val found = ids.filter { it == state.nasId }.map {
                    com.telvevel.client.base.domain.model.RemoteDeviceInfo("http://$relayHost", origin, it)
                }
                c.reply(found)
            }
            "/web_api/weixinImage" -> ex.send(200, NasPictures.qrCode("group:${CLOUD_HOST}"), "image/png")
            // The update check: the release set in latestApp, else the asking version itself (none newer).
            "/app/upgrade" -> c.reply(
                latestApp ?: UpgradeInfo(c.str("versionCode")?.toLongOrNull() ?: 0, c.str("versionName"))
            )
            // The app's web pages ({app.server}/web/<page>.html): a plain page named after the file.
            else -> Regex("/web/(\\w+)\\.html").matchEntire(ex.requestURI.path)?.groupValues?.get(1)?.let {
                val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$it</title></head><body><h1>$it</h1></body></html>"
                ex.send(200, html.toByteArray(), "text/html; charset=utf-8")
            } ?: ex.send(404, ByteArray(0), "text/plain")
        }
    }

    companion object {
        const val CLOUD_HOST = "mapi.example"
        private val IP_LITERAL = Regex("""\d+\.\d+\.\d+\.\d+|\[?[0-9a-f]*:[0-9a-f:]+]?""")

        fun log(msg: String) = println("[nas] $msg")

        /**
         * Starts the stand-in: `[--port N] [--ip A] [--nas-id ID] [--no-announce] <folder>`.
         * Port 8080 and address 127.0.0.1 by default.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = mutableMapOf<String, String>()
            var folder = "nas-files"
            val it = args.iterator()
            while (it.hasNext()) {
                val a = it.next()
                when {
                    a == "--no-announce" -> opts[a] = ""
                    a.startsWith("--") -> opts[a] = it.next()
                    else -> folder = a
                }
            }
            NasStandIn(
                File(folder),
                opts["--port"]?.toInt() ?: 8080,
                opts["--ip"] ?: "127.0.0.1",
                opts["--nas-id"],
            ).start(!opts.containsKey("--no-announce"))
        }
    }
}

/** Users, their passwords (md5), albums and login tokens: what the app has sent so far. */
class NasState(
    val identify: String,
    val nasId: String,
) {
    var name: String = "NAS-$nasId"
    var admin: String = ""
    val users: MutableList<StoreUser> = mutableListOf()
    val passwords: MutableMap<String, String> = mutableMapOf()
    val albums: MutableList<AlbumRecord> = mutableListOf()
    val tokens: MutableMap<String, String> = mutableMapOf()
    /** Where a picture was taken (device path to place name), as a device reads it from the picture. */
    val places: MutableMap<String, String> = mutableMapOf()
    var nextId: Long = 100
}

class AlbumRecord(val id: Long, var name: String, val space: String, val paths: MutableList<String>)

/** One request: its query, its body as JSON and the caller's token. */
class Call(val ex: HttpExchange, val nas: NasStandIn) {
    val query: List<Pair<String, String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    /** Only a POST body is read as JSON, so an upload's body is never taken for parameters. */
    private val json by lazy {
        if (ex.requestMethod != "POST") return@lazy null
        runCatching { nas.gson.fromJson(String(body, Charsets.UTF_8), com.google.gson.JsonObject::class.java) }.getOrNull()
    }
    val token: String? = (ex.requestHeaders.getFirst("Authorization") ?: str("token"))?.removePrefix("Bearer ")

    /** A value from the query, else from a header of the same name, else from the JSON body. */
    fun str(name: String): String? = query.firstOrNull { it.first == name }?.second
        ?: ex.requestHeaders.getFirst(name)
        ?: json?.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    /** A list sent as a JSON array, as repeated parameters or as "[a, b]" / "a,b". */
    fun list(name: String): List<String> {
        json?.get(name)?.takeIf { it.isJsonArray }?.let { a -> return a.asJsonArray.map { it.asString } }
        val values = query.filter { it.first == name }.map { it.second }.ifEmpty { listOfNotNull(str(name)) }
        return values.flatMap { it.trim('[', ']').split(',') }.map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun <T> body(type: Class<T>): T = nas.gson.fromJson(String(body, Charsets.UTF_8), type)

    /** Answers RemoteData: code 200 with data, or code and msg of a refusal; status 1 unless the relay finds the device gone. */
    fun reply(data: Any?, code: Int = 200, msg: String? = null, status: Int = 1) = ex.send(
        200,
        nas.gson.toJson(com.telvevel.protocol.model.RemoteData(code, msg ?: if (code == 200) "success" else null, data, status))
            .toByteArray(),
        "application/json; charset=utf-8"
    )
}

/** A refusal the API answers as RemoteData(code, msg). */
class Refusal(val code: Int, msg: String) : Exception(msg)

fun HttpExchange.send(status: Int, bytes: ByteArray, type: String?) {
    type?.let { responseHeaders.set("Content-Type", it) }
    if (requestMethod == "HEAD" || status == 204) {
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }
}

inline fun <T> HttpExchange.use(block: (HttpExchange) -> T): T = try { block(this) } finally { close() }

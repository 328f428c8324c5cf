// STAND-IN, not the real services. One small local server in place of the three outside servers
// the app talks to: the activation portals (https://portal-a.example, http://portal-b.example),
// the IPTV panel (player_api.php and the /live, /movie, /series streams) and the update server
// (https://updates.example/update_info.json and the APK). It answers from stubs/panel-data.json.
// The app's URLs stay as written: start() makes this server the JVM's http and https proxy, and
// the https names are answered through CONNECT with a certificate made at run time with keytool,
// which the run trusts through javax.net.ssl.trustStore.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Acts as an HTTP proxy that answers every request itself from the data file instead of forwarding
 * it: serve() reads a request head, turns a CONNECT into a TLS session that uses a certificate
 * made with keytool, and answer() sends the path through route() to the portal, panel, update or
 * stream reply. start() sets server and tls, so it must run before port, close() or any request;
 * closing clears the proxy properties that start() set.
 */
class StandInServer(private val dataFile: File = File("stubs/panel-data.json")) : Closeable {

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private val data = JSONObject(dataFile.readText())
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private lateinit var server: ServerSocket
    private lateinit var tls: SSLContext

    /** "host path?query" of every request answered, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    /** The version that update_info.json names; the data file gives the first one. */
    @Volatile
    var updateVersion: String = data.getJSONObject("update").getString("version")

    /** What the APK address serves; null serves the build's own APK named in the data file. */
    @Volatile
    var apkBytes: ByteArray? = null

    /** While true the panel answers every player_api.php call with HTTP 503, as a panel that is down. */
    @Volatile
    var panelDown = false

    val port: Int get() = server.localPort

    init {
        objects(data.getJSONArray("devices")).forEach { devices[it.getString("device_id")] = it }
    }

    fun start(): StandInServer {
        tls = tlsContext()
        server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        return this
    }

    /** What an operator does on the portals: the device then gets these panel credentials. */
    fun registerDevice(deviceId: String, username: String, password: String) {
        devices[deviceId] = JSONObject().put("device_id", deviceId).put("portals", data.getJSONArray("portals"))
            .put("username", username).put("password", password)
    }

    override fun close() {
        server.close()
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
    }

    // ---- HTTP: a proxy that answers itself (absolute-form GET, and CONNECT then TLS) ----

    private fun serve(socket: Socket) {
        socket.soTimeout = 20_000
        val head = readHead(socket.getInputStream()) ?: return
        val (method, target) = head.first.split(" ").let { it[0] to it[1] }
        if (method == "CONNECT") {
            socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val host = target.substringBefore(':')
            val ssl = tls.socketFactory.createSocket(socket, host, 443, true) as SSLSocket
            ssl.useClientMode = false
            ssl.use {
                val inner = readHead(it.inputStream) ?: return
                answer(host, inner.first.split(" ")[1], inner.second, it.outputStream)
            }
        } else {
            val host = if (target.startsWith("http")) URI(target).host else head.second["host"].orEmpty().substringBefore(':')
            answer(host, target, head.second, socket.getOutputStream())
        }
    }

    private fun readHead(input: InputStream): Pair<String, Map<String, String>>? {
        val bytes = StringBuilder()
        while (!bytes.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            bytes.append(b.toChar())
        }
        val lines = String(bytes.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8).trim().split("\r\n")
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        return lines[0] to headers
    }

    private fun answer(host: String, target: String, headers: Map<String, String>, out: OutputStream) {
        val uri = URI(if (target.startsWith("/")) "http://$host$target" else target)
        val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        requests.add("$host ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}")
        val reply = try { route(host, uri.rawPath, query) } catch (e: Exception) { Reply(500, "text/plain", e.toString().toByteArray()) }
        // ExoPlayer may ask for the rest of a stream from an offset: "Range: bytes=N-"
        val from = headers["range"]?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()?.coerceIn(0, reply.body.size)
        val body = if (from != null && reply.status == 200) reply.body.copyOfRange(from, reply.body.size) else reply.body
        val status = if (from != null && reply.status == 200) "206 Partial Content" else "${reply.status} ${if (reply.status == 200) "OK" else "Error"}"
        val range = if (from != null && reply.status == 200) "Content-Range: bytes $from-${reply.body.size - 1}/${reply.body.size}\r\n" else ""
        out.write(("HTTP/1.1 $status\r\nContent-Type: ${reply.type}\r\nContent-Length: ${body.size}\r\n$range" +
            "Connection: close\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    private fun route(host: String, path: String, query: Map<String, String>): Reply {
        val update = data.getJSONObject("update")
        val stream = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.\\w+").matchEntire(path)
        return when {
            path == "/m3u_request.php" -> json(portal(host, query["device_id"].orEmpty()))
            path == "/player_api.php" && panelDown -> Reply(503, "text/plain", "panel down".toByteArray())
            path == "/player_api.php" -> json(panel(query))
            path == "/update_info.json" -> json(JSONObject().put("version", updateVersion)
                .put("apk_url", update.getString("apk_url")).put("changes", update.getJSONArray("changes")))
            path == URI(update.getString("apk_url")).path -> Reply(200, "application/vnd.android.package-archive",
                apkBytes ?: File(dataFile.absoluteFile.parentFile, data.getString("apk")).readBytes())
            stream != null && streamExists(stream.groupValues) ->
                Reply(200, "video/mp4", File(dataFile.absoluteFile.parentFile, data.getString("clip")).readBytes())
            else -> Reply(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun json(value: Any) = Reply(200, "application/json; charset=utf-8", value.toString().toByteArray())

    // ---- portals ----

    private fun portal(host: String, deviceId: String): JSONObject {
        val device = devices[deviceId]
        val known = device != null && strings(device.getJSONArray("portals")).contains(host)
        if (!known) return JSONObject().put("status", "error").put("message", "Cihaz kayıtlı değil")
        val panel = data.getString("panel_url")
        return JSONObject().put("status", "success")
            .put("m3u_url", "$panel/get.php?username=${device!!.getString("username")}&password=${device.getString("password")}&type=m3u_plus")
    }

    // ---- panel: player_api.php ----

    private fun account(username: String?, password: String?): JSONObject? =
        objects(data.getJSONArray("accounts")).firstOrNull { it.getString("username") == username && it.getString("password") == password }

    private fun panel(query: Map<String, String>): Any {
        val account = account(query["username"], query["password"])
            ?: return JSONObject().put("user_info", JSONObject().put("auth", 0))
        val categoryId = query["category_id"]
        return when (query["action"]) {
            null -> JSONObject()
                .put("user_info", JSONObject().put("username", account.getString("username")).put("password", account.getString("password"))
                    .put("auth", 1).put("status", "Active").put("exp_date", account.opt("exp_date") ?: JSONObject.NULL)
                    .put("max_connections", account.optString("max_connections")).put("active_cons", "0"))
                .put("server_info", JSONObject().put("url", URI(data.getString("panel_url")).host).put("port", "80")
                    .put("timezone", ZoneId.systemDefault().id))
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_live_streams" -> listing("live_streams", categoryId)
            "get_vod_streams" -> listing("vod_streams", categoryId)
            "get_series" -> listing("series", categoryId)
            "get_series_info" -> seriesInfo(query["series_id"])
            "get_vod_info" -> vodInfo(query["vod_id"])
            "get_simple_data_table" -> epg(query["stream_id"].orEmpty())
            else -> JSONArray()
        }
    }

    /** A list's items, of one category when category_id is given; series without their episodes. */
    private fun listing(name: String, categoryId: String?): JSONArray {
        val result = JSONArray()
        objects(data.getJSONArray(name))
            .filter { categoryId == null || it.getString("category_id") == categoryId }
            .forEach { item -> result.put(JSONObject(item.toString()).apply { remove("episodes") }) }
        return result
    }

    private fun seriesInfo(seriesId: String?): Any {
        val series = objects(data.getJSONArray("series")).firstOrNull { it.getInt("series_id").toString() == seriesId }
            ?: return JSONArray()
        val info = JSONObject()
        for (key in listOf("name", "cover", "plot", "cast", "genre", "releaseDate", "rating")) info.put(key, series.optString(key))
        info.put("backdrop_path", JSONArray())
        return JSONObject().put("seasons", JSONArray()).put("info", info).put("episodes", series.getJSONObject("episodes"))
    }

    private fun vodInfo(vodId: String?): Any {
        val film = objects(data.getJSONArray("vod_streams")).firstOrNull { it.getInt("stream_id").toString() == vodId }
            ?: return JSONArray()
        val info = JSONObject().put("name", film.getString("name")).put("cover_big", film.optString("stream_icon"))
            .put("releasedate", film.optString("releasedate")).put("genre", film.optString("genre"))
            .put("actors", film.optString("actors")).put("plot", film.optString("plot"))
            .put("rating", film.optString("rating")).put("backdrop_path", JSONArray())
        val movieData = JSONObject().put("stream_id", film.getInt("stream_id")).put("name", film.getString("name"))
            .put("category_id", film.getString("category_id")).put("container_extension", film.getString("container_extension"))
        return JSONObject().put("info", info).put("movie_data", movieData)
    }

    /** Today's listings of a channel's daily schedule, each ending where the next one starts. */
    private fun epg(streamId: String): JSONObject {
        val listings = JSONArray()
        val schedule = data.getJSONObject("epg").optJSONArray(streamId) ?: JSONArray()
        val today = LocalDate.now()
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val base64 = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)) }
        for (i in 0 until schedule.length()) {
            val slot = schedule.getJSONArray(i)
            val start = today.atTime(LocalTime.parse(slot.getString(0)))
            val end: LocalDateTime = if (i + 1 < schedule.length()) {
                today.atTime(LocalTime.parse(schedule.getJSONArray(i + 1).getString(0)))
            } else today.plusDays(1).atStartOfDay()
            listings.put(JSONObject().put("id", "$streamId-$i").put("title", base64(slot.getString(1)))
                .put("description", base64("")).put("start", start.format(format)).put("end", end.format(format))
                .put("start_timestamp", start.atZone(ZoneId.systemDefault()).toEpochSecond().toString())
                .put("stop_timestamp", end.atZone(ZoneId.systemDefault()).toEpochSecond().toString()))
        }
        return JSONObject().put("epg_listings", listings)
    }

    // ---- streams: /live|movie|series/U/P/ID.ext play the data file's clip ----

    private fun streamExists(parts: List<String>): Boolean {
        if (account(parts[2], parts[3]) == null) return false
        val id = parts[4].toInt()
        return when (parts[1]) {
            "live" -> objects(data.getJSONArray("live_streams")).any { it.getInt("stream_id") == id }
            "movie" -> objects(data.getJSONArray("vod_streams")).any { it.getInt("stream_id") == id }
            else -> objects(data.getJSONArray("series")).any { series ->
                val episodes = series.getJSONObject("episodes")
                episodes.keys().asSequence().any { season -> objects(episodes.getJSONArray(season)).any { it.getInt("id") == id } }
            }
        }
    }

    // ---- TLS for the https names ----

    private fun tlsContext(): SSLContext {
        val password = "changeit".toCharArray()
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stand-in-tls/trust.p12").absoluteFile
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        val keys = File(trust.parentFile, "server.p12")
        if (!keys.exists() || !trust.exists()) {
            trust.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val cert = File(trust.parentFile, "stand-in.cer").path
            val san = strings(data.getJSONArray("https_hosts")).joinToString(",") { "dns:$it" }
            keytool(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=$san", "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", String(password))
            keytool(keytool, "-exportcert", "-alias", "stand-in", "-keystore", keys.path, "-storepass", String(password), "-file", cert)
            keytool(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert, "-storetype", "PKCS12",
                "-keystore", trust.path, "-storepass", String(password))
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun keytool(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }
}

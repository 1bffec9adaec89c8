// Stand-in for every outside server the app calls (see README, "Stand-ins"): one local HTTP server on
// the loopback address, and StubNetwork, which sends the app's https URLs to it. It routes on the
// URL's host and path and answers from the data files in stubs/data.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object StubNetwork {
    private const val PORT_PROPERTY = "wg.stub.port"

    /**
     * Starts the stub server once per JVM and maps `https://HOST/PATH?Q` to
     * `http://127.0.0.1:PORT/HOST/PATH?Q`. Returns the server's port.
     */
    @Synchronized
    fun install(): Int {
        System.getProperty(PORT_PROPERTY)?.let { return it.toInt() }
        val server = StubServer(File(System.getProperty("user.dir"), "stubs/data")).start()
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") LocalHandler(server.port) else null }
        System.setProperty(PORT_PROPERTY, server.port.toString())
        return server.port
    }

    private class LocalHandler(private val port: Int) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http", "127.0.0.1", port, "/" + u.host + u.file.ifEmpty { "/" }).openConnection()
    }
}

class StubServer(private val data: File) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val claims = ConcurrentHashMap<String, JSONObject>()
    private val usedCodes = ConcurrentHashMap.newKeySet<String>()

    val port: Int get() = http.address.port

    fun start(): StubServer {
        http.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        return this
    }

    private fun route(ex: HttpExchange) {
        val parts = ex.requestURI.rawPath.split("/", limit = 3)
        val host = parts.getOrElse(1) { "" }
        val path = "/" + parts.getOrElse(2) { "" }
        val q = query(ex.requestURI.rawQuery)
        when {
            host == "offers.example" && path == "/api/ads" -> json(ex, readJson("ads.json"))
            host == "ads-api.example" && path == "/api/ads" -> {
                val ad = readJson("city-ads.json").optJSONObject(q["city"].orEmpty())
                json(ex, if (ad != null) JSONObject().put("ad", ad) else JSONObject())
            }
            // Nominatim runs a fuzzy free-text search and can return several places. This stub
            // returns at most one: the first gazetteer entry whose name equals the query after
            // lowercasing and collapsing other characters into spaces, or an empty array
            // otherwise.
            host == "nominatim.openstreetmap.org" && path == "/search" -> {
                val wanted = normalize(q["q"].orEmpty())
                val out = JSONArray()
                places().firstOrNull { normalize(it.getString("name")) == wanted }?.let {
                    out.put(JSONObject().put("lat", it.getDouble("lat").toString())
                        .put("lon", it.getDouble("lon").toString()).put("display_name", it.getString("name")))
                }
                json(ex, out)
            }
            host == "api.bigdatacloud.net" && path == "/data/reverse-geocode-client" -> {
                // BigDataCloud reports the country of the point, but this stub always sends US
                // once it finds a city. It sends an empty city, locality and countryCode when no
                // gazetteer city lies within 50 km.
                val city = nearestCity(q)?.takeIf { it.second <= CITY_RADIUS_M }?.first?.getString("city").orEmpty()
                json(ex, JSONObject().put("city", city).put("locality", city).put("countryCode", if (city.isEmpty()) "" else "US"))
            }
            host == "router.project-osrm.org" && path.startsWith("/route/v1/driving/") -> {
                val pts = path.removePrefix("/route/v1/driving/").split(";").map { p -> p.split(",").map { it.toDouble() } }
                // OSRM accepts more than two waypoints, but this stub takes exactly two lon,lat
                // pairs, answers 400 for anything else and returns a single route.
                if (pts.size != 2 || pts.any { it.size != 2 }) return json(ex, JSONObject().put("code", "InvalidUrl"), 400)
                // Roads wind: the route is taken as 1.3 times the great-circle distance.
                val meters = metersBetween(pts[0][1], pts[0][0], pts[1][1], pts[1][0]) * ROAD_FACTOR
                json(ex, JSONObject().put("code", "Ok").put("routes", JSONArray().put(JSONObject().put("distance", meters))))
            }
            host == "api.open-meteo.com" && path == "/v1/forecast" -> {
                val lat = q["latitude"]?.toDoubleOrNull()
                val lon = q["longitude"]?.toDoubleOrNull()
                if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                    return json(ex, JSONObject().put("error", true).put("reason", "Invalid coordinates"), 400)
                }
                // Open-Meteo answers for the coordinate it is given. This stub snaps to the
                // nearest gazetteer city however far away it is, echoes that city's coordinates
                // and gives its fixed current block from weather.json.
                val place = nearestCity(q)!!.first
                val current = readJson("weather.json").getJSONObject(place.getString("city"))
                json(ex, JSONObject().put("latitude", place.getDouble("lat")).put("longitude", place.getDouble("lon")).put("current", current))
            }
            (host == "skyfeed.example" || host == "portal.example") -> sky(ex, host, path, q)
            host == "auth-backend.example" && path == "/.netlify/functions/spotify-auth" -> spotify(ex)
            host == "www.youtube.com" && path.startsWith("/embed/") -> {
                val id = path.removePrefix("/embed/")
                // YouTube's embed URL serves a video player, but here any id gets a bare page
                // showing only the id.
                send(ex, 200, "text/html", "<!DOCTYPE html><html><body><h1>Video $id</h1></body></html>".toByteArray())
            }
            else -> send(ex, 404, "text/plain", "no route for $host$path".toByteArray())
        }
    }

    private fun sky(ex: HttpExchange, host: String, path: String, q: Map<String, String>) {
        val photos = File(data, "media/photos").listFiles().orEmpty().map { it.name }.sorted()
        val clips = File(data, "media/sky").listFiles().orEmpty().map { it.name.removeSuffix(".mp4") }.sorted()
        when {
            path == "/api/community/feed" -> {
                val items = JSONArray()
                photos.take(q["limit"]?.toIntOrNull() ?: photos.size)
                    .forEach { items.put(JSONObject().put("imageUrl", "https://$host/media/photos/$it")) }
                json(ex, JSONObject().put("items", items))
            }
            path == "/api/sky-video" -> {
                val list = JSONArray()
                clips.forEach { list.put(JSONObject().put("id", it)) }
                json(ex, JSONObject().put("clips", list))
            }
            path == "/api/sky-clip" -> {
                val id = q["id"] ?: clips.firstOrNull()
                if (id == null || id !in clips) return send(ex, 404, "text/plain", "no clip".toByteArray())
                ex.responseHeaders.add("Location", "/media/sky/$id.mp4")
                send(ex, 302, "text/plain", ByteArray(0))
            }
            path.startsWith("/media/") -> media(ex, File(data, path.removePrefix("/")))
            else -> send(ex, 404, "text/plain", "no route for $host$path".toByteArray())
        }
    }

    /** Serves a file, honouring a single `Range: bytes=a-b` with 206. */
    private fun media(ex: HttpExchange, file: File) {
        if (!file.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        val bytes = file.readBytes()
        val type = if (file.name.endsWith(".mp4")) "video/mp4" else "image/png"
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) return send(ex, 200, type, bytes)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (bytes.size - b.toInt()).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
        if (start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        send(ex, 206, type, bytes.copyOfRange(start, end + 1))
    }

    /** Sign-in service: a code is exchanged once for a claim id, a claim id gives the tokens once. */
    private fun spotify(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return json(ex, fail("method_not_allowed", "POST only"), 405)
        val body = try {
            JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (_: Exception) {
            return json(ex, fail("bad_json", "Body is not JSON"), 400)
        }
        when (body.optString("action")) {
            "exchange" -> {
                val code = body.optString("code")
                if (code.isBlank() || body.optString("state").isBlank()) return json(ex, fail("missing_code", "Code and state are required"), 400)
                if (!usedCodes.add(code)) return json(ex, fail("invalid_grant", "Authorization code already used"), 400)
                val claimId = UUID.randomUUID().toString()
                claims[claimId] = JSONObject()
                    .put("ok", true)
                    .put("accessToken", "at-" + UUID.randomUUID())
                    .put("refreshToken", "rt-" + UUID.randomUUID())
                    .put("expiresAt", System.currentTimeMillis() + 3_600_000L)
                    .put("tokenType", "Bearer")
                json(ex, JSONObject().put("ok", true).put("claimId", claimId))
            }
            "claim" -> {
                val tokens = claims.remove(body.optString("claimId")) ?: return json(ex, fail("unknown_claim", "Claim not found or already used"), 404)
                json(ex, tokens)
            }
            else -> json(ex, fail("unknown_action", "Unknown action"), 400)
        }
    }

    private fun fail(error: String, message: String) = JSONObject().put("ok", false).put("error", error).put("message", message)

    private fun places(): List<JSONObject> {
        val arr = readJson("gazetteer.json").getJSONArray("places")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private fun nearestCity(q: Map<String, String>): Pair<JSONObject, Double>? {
        val lat = q["latitude"]?.toDoubleOrNull() ?: return null
        val lon = q["longitude"]?.toDoubleOrNull() ?: return null
        return places().filter { it.has("city") }
            .map { it to metersBetween(lat, lon, it.getDouble("lat"), it.getDouble("lon")) }
            .minByOrNull { it.second }
    }

    private fun metersBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun normalize(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    private fun readJson(name: String) = JSONObject(File(data, name).readText())

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("=")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun json(ex: HttpExchange, body: Any, code: Int = 200) =
        send(ex, code, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private companion object {
        const val ROAD_FACTOR = 1.3
        const val CITY_RADIUS_M = 50_000.0
    }
}

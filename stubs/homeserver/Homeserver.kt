// Stand-in for a Matrix homeserver (the chat's server is a remote service): a small HTTP server
// on 127.0.0.1 answering the client-API GETs the push service makes (room event, room state,
// profile, media thumbnail) for the access token it holds, from the events, profiles and media it
// is given.
package homeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Homeserver(val accessToken: String = UUID.randomUUID().toString()) {

    private val events = HashMap<String, MutableMap<String, JSONObject>>()
    private val state = HashMap<String, MutableMap<String, JSONObject>>()
    private val profiles = HashMap<String, JSONObject>()
    private val media = HashMap<String, ByteArray>()
    private var server: HttpServer? = null

    /** Starts listening on a free port of 127.0.0.1 and returns the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Adds an event (JSON with type, sender, content, and state_key for a state event) to a room,
     * stamping event_id, room_id and origin_server_ts; a state event also becomes the room's
     * current state for its type and state key. Returns the event id.
     */
    @Synchronized
    fun addEvent(roomId: String, eventJson: String): String {
        val event = JSONObject(eventJson)
        val eventId = "$" + UUID.randomUUID().toString().replace("-", "")
        event.put("event_id", eventId)
        event.put("room_id", roomId)
        event.put("origin_server_ts", System.currentTimeMillis())
        events.getOrPut(roomId) { LinkedHashMap() }[eventId] = event
        if (event.has("state_key")) {
            state.getOrPut(roomId) { LinkedHashMap() }[event.getString("type") + "\u0000" + event.getString("state_key")] = event
        }
        return eventId
    }

    @Synchronized
    fun setProfile(userId: String, displayName: String?, avatarMxc: String?) {
        profiles[userId] = JSONObject().put("displayname", displayName).put("avatar_url", avatarMxc)
    }

    /** Stores media under its mxc:// URI; thumbnails of it are served as stored. */
    @Synchronized
    fun addMedia(mxcUri: String, bytes: ByteArray) {
        media[mxcUri.removePrefix("mxc://")] = bytes
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val auth = exchange.requestHeaders.getFirst("Authorization")
        when {
            exchange.requestMethod != "GET" -> error(exchange, 405, "M_UNRECOGNIZED", "Unrecognized request")
            auth == null -> error(exchange, 401, "M_MISSING_TOKEN", "Missing access token")
            auth != "Bearer $accessToken" -> error(exchange, 401, "M_UNKNOWN_TOKEN", "Unknown access token")
            segments.matches("_matrix", "client", "v3", "rooms", null, "event", null) ->
                reply(exchange, events[segments[4]]?.get(segments[6]))
            segments.matches("_matrix", "client", "v3", "rooms", null, "state") ->
                reply(exchange, state[segments[4]]?.let { JSONArray(it.values) })
            segments.matches("_matrix", "client", "v3", "profile", null) ->
                reply(exchange, profiles[segments[4]])
            segments.matches("_matrix", "client", "v1", "media", "thumbnail", null, null) ->
                reply(exchange, media[segments[5] + "/" + segments[6]], "application/octet-stream")
            else -> error(exchange, 404, "M_UNRECOGNIZED", "Unrecognized request")
        }
    }

    /** True when the path has these segments, null matching any one. */
    private fun List<String>.matches(vararg pattern: String?) =
        size == pattern.size && pattern.indices.all { pattern[it] == null || pattern[it] == this[it] }

    private fun reply(exchange: HttpExchange, body: Any?, contentType: String = "application/json") {
        when (body) {
            null -> error(exchange, 404, "M_NOT_FOUND", "Not found")
            is ByteArray -> send(exchange, 200, contentType, body)
            else -> send(exchange, 200, contentType, body.toString().toByteArray())
        }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String) {
        send(exchange, status, "application/json", JSONObject().put("errcode", code).put("error", message).toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

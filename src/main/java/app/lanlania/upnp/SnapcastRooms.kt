package app.lanlania.upnp

import app.lanlania.data.NetworkWatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reads and sets per-room volume across a device's Snapcast clients by speaking the Snapcast
 * JSON-RPC API directly. Talks to port 1780 on the renderer's address
 * (see [Renderer.avTransportControlUrl]).
 *
 * Blocking calls are wrapped in [withContext]([Dispatchers.IO]).
 */
class SnapcastRooms(base: OkHttpClient = NetworkWatcher.register(OkHttpClient())) {

    /**
     * Short timeouts keep a dead device from stalling long, since each call may run twice.
     */
    private val http = base.newBuilder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Enumerate the Snapcast clients on this device, in a stable order (online first). Returns
     * null if this device doesn't run a reachable Snapcast server. A muted client becomes an unset
     * room.
     */
    suspend fun rooms(renderer: Renderer): List<Room>? = withContext(Dispatchers.IO) {
        // Any failure here, even after the retry, returns null, so an unreachable or non-Snapcast
        // device reads as "no rooms" rather than throwing.
        runCatching { call(renderer, "Server.GetStatus", JSONObject()) }.getOrNull()?.let { result ->
            val server = result.optJSONObject("server") ?: return@withContext null
            val groups = server.optJSONArray("groups") ?: return@withContext null
            val out = mutableListOf<Room>()
            for (i in 0 until groups.length()) {
                // Groups with no clients array are skipped.
                val clients = groups.getJSONObject(i).optJSONArray("clients") ?: continue
                for (j in 0 until clients.length()) {
                    val c = clients.getJSONObject(j)
                    val cfg = c.optJSONObject("config") ?: JSONObject()
                    // A client without volume data reads as 0 percent and not muted, so it counts
                    // as set.
                    val vol = cfg.optJSONObject("volume") ?: JSONObject()
                    val host = c.optJSONObject("host") ?: JSONObject()
                    // Name falls back from configured name to host name to client id, so a room is
                    // never shown blank.
                    val name = cfg.optString("name").ifBlank {
                        host.optString("name").ifBlank { c.getString("id") }
                    }
                    out += Room(
                        id = c.getString("id"),
                        name = name,
                        online = c.optBoolean("connected"),
                        volume = vol.optInt("percent", 0),
                        on = !vol.optBoolean("muted"),
                    )
                }
            }
            // Online rooms first, then by name.
            out.sortedWith(compareByDescending<Room> { it.online }.thenBy { it.name.lowercase() })
        }
    }

    /** Apply a room's level and set/unset. Un-setting mutes the client. */
    suspend fun set(renderer: Renderer, room: Room, volume: Int, on: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Level is clamped, e.g. 150 becomes 100 and -5 becomes 0; muted is the inverse of on.
            val vol = JSONObject().put("percent", volume.coerceIn(0, 100)).put("muted", !on)
            val params = JSONObject().put("id", room.id).put("volume", vol)
            runCatching { call(renderer, "Client.SetVolume", params) }.isSuccess
        }

    /** Makes the JSON-RPC call, retrying once if the first attempt fails. */
    private fun call(renderer: Renderer, method: String, params: JSONObject): JSONObject =
        runCatching { callOnce(renderer, method, params) }
            .getOrElse { callOnce(renderer, method, params) }

    private fun callOnce(renderer: Renderer, method: String, params: JSONObject): JSONObject {
        // An unparseable control URL throws, which callers turn into null or false.
        val host = renderer.avTransportControlUrl.toHttpUrlOrNull()?.host ?: error("no address")
        val body = JSONObject().put("id", 1).put("jsonrpc", "2.0")
            .put("method", method).put("params", params)
        // Each call uses its own connection, closed once the response is read.
        val req = Request.Builder().url("http://$host:$PORT/jsonrpc")
            .header("Connection", "close")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { r ->
            check(r.isSuccessful) { "HTTP ${r.code}" }
            val obj = JSONObject(r.body.string())
            // A JSON-RPC error object becomes an exception carrying its message, so call() retries
            // it like a transport failure.
            obj.optJSONObject("error")?.let { error(it.optString("message")) }
            return obj.getJSONObject("result")
        }
    }

    private companion object { const val PORT = 1780 }
}

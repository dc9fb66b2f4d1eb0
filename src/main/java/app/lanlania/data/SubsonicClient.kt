/*
 * Wraps the Subsonic REST API. Each public method either sends a request through call, which
 * returns the unwrapped response object, or builds a media URL through authedUrl. Both paths add
 * the username, a salted MD5 token, the API version, the client name and, for JSON calls, f=json.
 * Most list methods pick one nested field and decode it into the shared data classes, returning an
 * empty list when that field is missing. The salt and token are fixed once per instance, so every
 * request and URL from one client carries the same credentials.
 */
package app.lanlania.data

import androidx.core.text.HtmlCompat
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Number of albums asked for per page. */
const val ALBUM_PAGE_SIZE = 500

/**
 * Client for the Subsonic REST API.
 */
class SubsonicClient(
    private val config: ServerConfig,
    // Default client: pings every 20 s and is registered with NetworkWatcher.
    private val http: OkHttpClient = NetworkWatcher.register(
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    ),
) {

    /**
     * ignoreUnknownKeys lets decoding skip server fields that Album, Track and the other classes
     * don't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun ping() {
        // call throws on a non-2xx HTTP code or a non-"ok" status, so ping returns normally only
        // when the server accepted the request.
        call("ping")
    }

    // Reports a play (or a now-playing update) to the server.
    suspend fun scrobble(songId: String, submission: Boolean) {
        // submission is sent as the string "true" or "false".
        call("scrobble", mapOf("id" to songId, "submission" to submission.toString()))
    }

    // Lyrics for a track: structured getLyricsBySongId first
    // (may be synced), then classic getLyrics (plain text only).
    suspend fun lyrics(songId: String, artist: String, title: String): Lyrics? {
        // Any failure here, from the network or from parsing, is swallowed so that the classic
        // getLyrics endpoint still gets a try.
        runCatching {
            val body = call("getLyricsBySongId", mapOf("id" to songId))
            val structs = body["lyricsList"]?.jsonObject
                ?.get("structuredLyrics")?.jsonArray
                ?.map { it.jsonObject } ?: emptyList()
            // A synced entry is preferred; otherwise the first entry of any kind is used.
            val pick = structs.firstOrNull { it["synced"]?.jsonPrimitive?.booleanOrNull == true }
                ?: structs.firstOrNull()
            if (pick != null) {
                val synced = pick["synced"]?.jsonPrimitive?.booleanOrNull == true
                val lines = pick["line"]?.jsonArray?.map { ln ->
                    val o = ln.jsonObject
                    // Start times are kept only for synced lyrics, so unsynced lines always carry
                    // null; a missing value becomes an empty string.
                    LyricLine(
                        if (synced) o["start"]?.jsonPrimitive?.longOrNull else null,
                        o["value"]?.jsonPrimitive?.content.orEmpty(),
                    )
                } ?: emptyList()
                // This returns only when at least one line has visible text; an all-blank
                // structured result falls through to getLyrics.
                if (lines.any { it.text.isNotBlank() }) return Lyrics(synced, lines)
            }
        }
        // Failure of getLyrics or a missing value both end up as null here.
        val plain = runCatching {
            call("getLyrics", mapOf("artist" to artist, "title" to title))["lyrics"]
                ?.jsonObject?.get("value")?.jsonPrimitive?.content?.trim()
        }.getOrNull()
        // The plain text is split on line breaks into unsynced lines, so "a\nb" gives two lines
        // with null start. Blank text gives null.
        return plain?.takeIf { it.isNotBlank() }
            ?.let { Lyrics(false, it.lines().map { l -> LyricLine(null, l) }) }
    }

    // Artist biography: the server's HTML flattened to plain text.
    suspend fun artistBio(artistId: String): String? {
        // A missing biography returns null, but request failures are not caught and reach the
        // caller.
        val raw = call("getArtistInfo2", mapOf("id" to artistId))["artistInfo2"]?.jsonObject
            ?.get("biography")?.jsonPrimitive?.content ?: return null
        // The HTML is rendered to text and any line containing "Read more on", in any letter case,
        // is dropped.
        val text = HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString().lineSequence()
            .filterNot { it.contains("Read more on", ignoreCase = true) }
            .joinToString("\n").trim()
        // Text of 20 characters or fewer is treated as no biography.
        return text.takeIf { it.length > 20 }
    }

    // Top songs for an artist by name (getTopSongs takes the artist name, not an id).
    suspend fun topSongs(artistName: String, count: Int = 5): List<Track> {
        // A missing topSongs or song field gives an empty list.
        val el = call("getTopSongs", mapOf("artist" to artistName, "count" to count.toString()))["topSongs"]
            ?.jsonObject?.get("song") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), el)
    }

    // Server name and version from ping's type and serverVersion fields,
    // first letter capitalised and version cut at the first space. Null when
    // the server reports neither field.
    suspend fun serverInfo(): String? {
        val body = call("ping")
        val type = body["type"]?.jsonPrimitive?.content?.replaceFirstChar { it.uppercase() }
        val version = body["serverVersion"]?.jsonPrimitive?.content?.substringBefore(' ')
        // listOfNotNull drops whichever field is absent, so a server sending only one field yields
        // that field alone. If both fields are missing, the joined string is empty and null is
        // returned.
        return listOfNotNull(type, version).joinToString(" ").takeIf { it.isNotBlank() }
    }

    /**
     * One getAlbumList2 page. Entries in extra are added with map plus, so a key repeating type,
     * size or offset replaces the default value.
     */
    suspend fun albums(
        type: String = "alphabeticalByName", size: Int = ALBUM_PAGE_SIZE, offset: Int = 0,
        extra: Map<String, String> = emptyMap(),
    ): List<Album> {
        val el = call("getAlbumList2",
            mapOf("type" to type, "size" to size.toString(), "offset" to offset.toString()) + extra
        )["albumList2"]?.jsonObject?.get("album") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Album.serializer()), el)
    }

    // Songs similar to a seed track; empty when the server has none.
    suspend fun similarSongs(songId: String, count: Int = 30): List<Track> {
        // A missing similarSongs2 or song field gives an empty list.
        val el = call("getSimilarSongs2", mapOf("id" to songId, "count" to count.toString()))["similarSongs2"]
            ?.jsonObject?.get("song") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), el)
    }

    // Similar/related artists (empty when unknown).
    suspend fun similarArtists(artistId: String, count: Int = 10): List<Artist> {
        // includeNotPresent=false is sent along with the id and count.
        val el = call("getArtistInfo2", mapOf(
            "id" to artistId, "count" to count.toString(), "includeNotPresent" to "false",
        ))["artistInfo2"]?.jsonObject?.get("similarArtist") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Artist.serializer()), el)
    }

    // Tracks tagged with a genre.
    suspend fun songsByGenre(genre: String, count: Int = 500): List<Track> {
        val el = call("getSongsByGenre", mapOf("genre" to genre, "count" to count.toString()))["songsByGenre"]
            ?.jsonObject?.get("song") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), el)
    }

    // Fresh metadata for one track; null on any failure.
    suspend fun song(id: String): Track? = runCatching {
        // Network, status and decoding errors all become null, and so does a response without a
        // song field.
        call("getSong", mapOf("id" to id))["song"]
            ?.let { json.decodeFromJsonElement(Track.serializer(), it) }
    }.getOrNull()

    // Every album in a genre, fetched 500 per page until a short page comes back.
    suspend fun albumsByGenre(genre: String): List<Album> {
        val out = ArrayList<Album>()
        while (true) {
            // The offset is the number of albums gathered so far, so each page starts where the
            // previous one ended.
            val page = albums("byGenre", ALBUM_PAGE_SIZE, out.size, mapOf("genre" to genre))
            out.addAll(page)
            // A page shorter than ALBUM_PAGE_SIZE ends the loop. For 1200 albums the pages hold
            // 500, 500 and 200. For exactly 1000 a fourth request returns 0 albums and stops.
            if (page.size < ALBUM_PAGE_SIZE) break
        }
        return out
    }

    // Internet radio stations from the server, skipping entries without a stream URL.
    suspend fun radioStations(): List<RadioStation> {
        val el = call("getInternetRadioStations")["internetRadioStations"]?.jsonObject
            ?.get("internetRadioStation") ?: return emptyList()
        // Stations with a blank stream URL are dropped. A blank name falls back to the stream URL,
        // and ids get the "nd-" prefix.
        return json.decodeFromJsonElement(ListSerializer(NavidromeStation.serializer()), el)
            .filter { it.streamUrl.isNotBlank() }
            .map { RadioStation("nd-${it.id}", it.name.ifBlank { null } ?: it.streamUrl,
                it.streamUrl, "From your server") }
    }

    suspend fun artists(): List<Artist> {
        // getArtists groups artists into index buckets. These are flattened in bucket order, and
        // buckets without an artist field are skipped.
        val body = call("getArtists")["artists"]?.jsonObject ?: return emptyList()
        val index = body["index"]?.jsonArray ?: return emptyList()
        val out = mutableListOf<Artist>()
        index.forEach { bucket ->
            val arr = bucket.jsonObject["artist"] ?: return@forEach
            out += json.decodeFromJsonElement(ListSerializer(Artist.serializer()), arr)
        }
        return out
    }

    suspend fun artistAlbums(artistId: String): List<Album> {
        val el = call("getArtist", mapOf("id" to artistId))["artist"]?.jsonObject
            ?.get("album") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Album.serializer()), el)
    }

    // Page through every album.
    suspend fun allAlbums(): List<Album> {
        // This uses the same short-page paging as albumsByGenre, with the default
        // alphabeticalByName type.
        val out = mutableListOf<Album>()
        while (true) {
            val page = albums(size = ALBUM_PAGE_SIZE, offset = out.size)
            out += page
            if (page.size < ALBUM_PAGE_SIZE) break
        }
        return out
    }

    // Cheap reachability probe: GETs `ping` under a short timeout; never throws.
    suspend fun reachable(timeoutMs: Long = 4_000): Boolean = withContext(Dispatchers.IO) {
        // A derived client with a callTimeout is used for this one request. Only the HTTP status
        // is checked; the body and its Subsonic status are not read. Any exception, including a
        // timeout, yields false.
        runCatching {
            http.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                .newCall(Request.Builder().url(authedUrl("ping")).build())
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    suspend fun genres(): List<Genre> {
        val el = call("getGenres")["genres"]?.jsonObject?.get("genre") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Genre.serializer()), el)
    }

    suspend fun playlists(): List<Playlist> {
        val el = call("getPlaylists")["playlists"]?.jsonObject?.get("playlist") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Playlist.serializer()), el)
    }

    suspend fun playlistTracks(playlistId: String): List<Track> {
        val entry = call("getPlaylist", mapOf("id" to playlistId))["playlist"]?.jsonObject
            ?.get("entry") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), entry)
    }

    // ── Starring and playlists ──

    suspend fun starred(): Starred {
        // A missing starred2 object gives a Starred with both lists empty.
        val body = call("getStarred2")["starred2"]?.jsonObject
        val albums = body?.get("album")
            ?.let { json.decodeFromJsonElement(ListSerializer(Album.serializer()), it) }
            ?: emptyList()
        val songs = body?.get("song")
            ?.let { json.decodeFromJsonElement(ListSerializer(Track.serializer()), it) }
            ?: emptyList()
        return Starred(albums, songs)
    }

    suspend fun setStarred(kind: StarKind, id: String, star: Boolean) {
        val action = if (star) "star" else "unstar"
        // The id goes under the parameter name the StarKind carries, for example albumId for
        // Album.
        call(action, mapOf(kind.param to id))
    }

    suspend fun createPlaylist(name: String, songIds: List<String>) {
        // Each song id becomes its own songId query parameter through the repeated list.
        call("createPlaylist", mapOf("name" to name), songIds.map { "songId" to it })
    }

    suspend fun addToPlaylist(playlistId: String, songIds: List<String>) {
        call("updatePlaylist", mapOf("playlistId" to playlistId),
            songIds.map { "songIdToAdd" to it })
    }

    /**
     * Indexes are sent one songIndexToRemove parameter each, as decimal strings.
     */
    suspend fun removeFromPlaylist(playlistId: String, indexes: List<Int>) {
        call("updatePlaylist", mapOf("playlistId" to playlistId),
            indexes.map { "songIndexToRemove" to it.toString() })
    }

    suspend fun renamePlaylist(playlistId: String, name: String) {
        call("updatePlaylist", mapOf("playlistId" to playlistId, "name" to name))
    }

    suspend fun deletePlaylist(playlistId: String) {
        call("deletePlaylist", mapOf("id" to playlistId))
    }

    // Tracks of an album, in the order the server returns them.
    suspend fun tracks(albumId: String): List<Track> {
        // A response without an album object throws NullPointerException from the !! operator.
        // Only a missing song field yields an empty list.
        val el = call("getAlbum", mapOf("id" to albumId))["album"]!!.jsonObject["song"]
            ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), el)
    }

    // One page of the whole catalogue via search3 with an empty query.
    suspend fun songsPage(offset: Int, count: Int): List<Track> {
        // An empty query with zero artist and album counts returns only songs. Callers page
        // through the catalogue by moving offset.
        val body = call("search3", mapOf(
            "query" to "", "artistCount" to "0", "albumCount" to "0",
            "songCount" to count.toString(), "songOffset" to offset.toString(),
        ))
        val el = body["searchResult3"]?.jsonObject?.get("song") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(Track.serializer()), el)
    }

    /**
     * artistCount defaults to 0, so artists stays empty unless a caller asks for them.
     */
    suspend fun search(query: String, albumCount: Int = 20, songCount: Int = 30,
                       artistCount: Int = 0): SearchResult {
        val body = call("search3", mapOf(
            "query" to query, "artistCount" to artistCount.toString(),
            "albumCount" to albumCount.toString(), "songCount" to songCount.toString(),
        ))
        val sr = body["searchResult3"]?.jsonObject
        // Each missing section, or a missing searchResult3, becomes an empty list.
        val albums = sr?.get("album")
            ?.let { json.decodeFromJsonElement(ListSerializer(Album.serializer()), it) } ?: emptyList()
        val songs = sr?.get("song")
            ?.let { json.decodeFromJsonElement(ListSerializer(Track.serializer()), it) } ?: emptyList()
        val artists = sr?.get("artist")
            ?.let { json.decodeFromJsonElement(ListSerializer(Artist.serializer()), it) } ?: emptyList()
        return SearchResult(albums, songs, artists)
    }

    // Stream URL; format "raw" by default, maxBitRate only when positive.
    fun streamUrl(trackId: String, format: String = "raw", maxBitRate: Int = 0): String {
        // maxBitRate is left out when it is zero or negative.
        val params = mutableMapOf("id" to trackId, "format" to format)
        if (maxBitRate > 0) params["maxBitRate"] = maxBitRate.toString()
        // jsonResponse is false because this URL returns media bytes, not JSON. The returned
        // string embeds the credentials.
        return authedUrl("stream", params, jsonResponse = false).toString()
    }

    // Bucket the requested size to 200, 400 or 600.
    fun coverArtUrl(coverArtId: String, size: Int = 512): String {
        // Examples: 512 maps to 600, 401 to 600, 300 to 400, and 200 or less to 200.
        val s = when {
            size > 400 -> 600
            size > 200 -> 400
            else -> 200
        }
        return authedUrl("getCoverArt", mapOf("id" to coverArtId, "size" to s.toString()),
            jsonResponse = false).toString()
    }

    // ── Auth and request plumbing ────────────────────────────────────────────

    private val salt: String = ByteArray(8).also { SecureRandom().nextBytes(it) }
        .let { bytes -> bytes.joinToString("") { "%02x".format(it) } }

    /**
     * The token is the lowercase hex MD5 of the password followed by the salt. salt is declared
     * above token so that it is already initialized when this runs.
     */
    private val token: String = MessageDigest.getInstance("MD5")
        .digest((config.password + salt).toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun authedUrl(
        endpoint: String,
        params: Map<String, String> = emptyMap(),
        jsonResponse: Boolean = true,
        repeated: List<Pair<String, String>> = emptyList(),
    ): HttpUrl {
        // Trailing slashes are trimmed before "rest/<endpoint>" is appended after any path the
        // base URL already has. A malformed baseUrl makes toHttpUrl throw.
        val builder: HttpUrl.Builder = config.baseUrl.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("rest/$endpoint")
            .addQueryParameter("u", config.username)
            .addQueryParameter("t", token)
            .addQueryParameter("s", salt)
            .addQueryParameter("v", "1.16.1")
            .addQueryParameter("c", "lanlania")
        // The JSON format flag is added only for calls that parse a response body.
        if (jsonResponse) builder.addQueryParameter("f", "json")
        // addQueryParameter appends rather than replaces, so a key already added above would
        // appear twice.
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        // Parameters that repeat once per song (a map can't repeat a key).
        repeated.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        // Because the URL is rebuilt per request, a change to config fields would show up, but
        // salt and token would not.
        return builder.build()
    }

    /**
     * This is the path every API method goes through. It runs on the IO dispatcher and throws on
     * HTTP failure, a missing envelope or a non-"ok" status, otherwise returning the inner object.
     */
    private suspend fun call(
        endpoint: String,
        params: Map<String, String> = emptyMap(),
        repeated: List<Pair<String, String>> = emptyList(),
    ): JsonObject = withContext(Dispatchers.IO) {
        // repeated is passed by name because jsonResponse sits between params and repeated in
        // authedUrl.
        val request = Request.Builder().url(authedUrl(endpoint, params, repeated = repeated)).build()
        // use closes the response body on both the normal and the error paths.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // NFC-normalize at the wire boundary so decomposed text from the
            // server matches precomposed text elsewhere.
            val text = Normalizer.normalize(
                resp.body.string(), Normalizer.Form.NFC)
            // A body without a subsonic-response object throws NullPointerException.
            val root = json.parseToJsonElement(text).jsonObject["subsonic-response"]!!.jsonObject
            // Any status other than "ok" raises IllegalStateException carrying the server's error
            // object as text.
            root["status"]!!.jsonPrimitive.content == "ok" || error("Subsonic error: ${root["error"]}")
            // The inner object is returned, so callers index endpoint keys such as "album"
            // directly.
            root
        }
    }
}

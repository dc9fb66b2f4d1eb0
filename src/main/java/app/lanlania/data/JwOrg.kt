package app.lanlania.data

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.JsonObject

/**
 * Lists jw.org's audio categories, in any of the languages they publish in, through jw.org's
 * "mediator" service.
 *
 * A track's id is "jw:<naturalKey>". Once a category of a language has been fetched, it is kept on
 * disk and reused until [MAX_AGE_MS]; from then on a failed refresh still falls back to the old list,
 * and only a very first fetch depends on the network.
 */
class JwOrg(context: Context) {

    private val cacheDir = File(context.cacheDir, "jw").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }
    private val http = NetworkWatcher.register(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    )

    /**
     * A category as a list of tracks, ordered by their number. [forceRefresh] skips the cached list
     * even when it is still fresh.
     */
    suspend fun songs(category: JwCategory, language: String, forceRefresh: Boolean = false): List<Track> = withContext(Dispatchers.IO) {
        // One file per language and category, so switching language never serves another
        // language's list.
        val file = File(cacheDir, "${language}_${category.key}.json")

        // A cache file that no longer parses counts as stale rather than as the list.
        val cached = if (file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS && !forceRefresh) {
            parse(file.readText())
        } else null
        // A fresh cache that parses is returned without any network request.
        if (cached != null) return@withContext cached

        try {
            val body = fetch("categories/$language/${category.key}?detailed=1&clientType=www")
            val fresh = parse(body) ?: error("jw.org sent something unexpected.")
            // Written only after it parsed, so a stored file always held a list that parsed; a bad
            // reply leaves the old file in place.
            file.writeText(body)
            fresh
        } catch (e: CancellationException) {
            // Cancellation is not a failure; let it through rather than serving the cache instead.
            throw e
        } catch (e: Exception) {
            // On failure fall back to the cached list, however old it is
            if (file.exists()) parse(file.readText())?.let { return@withContext it }
            // With no cache, or one that no longer parses, the original failure propagates, such
            // as the HTTP status error.
            throw e
        }
    }

    private fun fetch(path: String): String {
        val request = Request.Builder()
            .url("$BASE$path")
            .header("User-Agent", "Lanlania/0.1")
            .build()
        // use closes the response on every path, including the non-success error.
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("jw.org answered HTTP ${response.code}")
            response.body.string()
        }
    }

    /**
     * A missing category or media array throws and yields null for the whole body. A single medium
     * lacking files, an MP3 URL or a natural key is only dropped.
     */
    private fun parse(body: String): List<Track>? = runCatching {
        val root = json.parseToJsonElement(body).jsonObject
        val category = root.getValue("category").jsonObject
        val categoryName = category["name"]?.jsonPrimitive?.contentOrNull ?: ""

        category.getValue("media").jsonArray.mapNotNull { element ->
            val m = element.jsonObject
            val files = m["files"]?.jsonArray ?: return@mapNotNull null

            // Take the MP3 file
            val mp3 = files.map { it.jsonObject }.firstOrNull { it["mimetype"]?.jsonPrimitive?.contentOrNull == "audio/mpeg" }
            val url = mp3?.get("progressiveDownloadURL")?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val naturalKey = m["naturalKey"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null

            // A missing title becomes empty and a missing duration 0. Duration is truncated, so
            // 183.9 seconds becomes 183.
            Track(
                id = "$JW_ID_PREFIX$naturalKey",
                title = m["title"]?.jsonPrimitive?.contentOrNull ?: "",
                artist = "jw.org",
                album = categoryName,
                // The number in a natural key like "..._04_AUDIO", used for sorting; 0 when there is none.
                track = Regex("_(\\d+)_AUDIO").find(naturalKey)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
                duration = m["duration"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: 0,
                suffix = "mp3",
                streamUrl = url,
                artworkUrl = image(m["images"]?.jsonObject),
            )
        }.sortedBy { it.track } // stable, so the order jw.org published them in holds where they tie
    }.getOrNull()

    // The first picture found, trying shapes and then sizes in order of preference
    private fun image(images: JsonObject?): String? {
        if (images == null) return null
        for (shape in listOf("sqr", "pnr", "lss", "wss", "lsr")) {
            val variants = images[shape]?.jsonObject ?: continue
            for (size in listOf("md", "lg", "sm", "xl")) {
                // A shape with none of these four sizes falls through to the next shape.
                variants[size]?.jsonPrimitive?.contentOrNull?.let { return it }
            }
        }
        return null
    }

    private companion object {
        val BASE get() = "$jwMediaHost/apis/mediator/v1/"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val MAX_AGE_MS = 24 * 60 * 60 * 1000L
    }
}

/** Prefix of the ids of jw.org tracks. */
const val JW_ID_PREFIX = "jw:"

/** The reading site's media service; the lanlania.jw.host setting points it elsewhere, as the tests do. */
internal val jwMediaHost: String get() = System.getProperty("lanlania.jw.host", "https://b.jw-cdn.org")

/** The languages offered for jw.org. */
val JwLanguages = listOf(
    JwLanguage("O", "Dutch", "nl/r18/lp-o", "nl"),
    JwLanguage("E", "English", "en/r1/lp-e", "en"),
    JwLanguage("F", "French", "fr/r30/lp-f", "fr"),
    JwLanguage("X", "German", "de/r10/lp-x", "de"),
    JwLanguage("S", "Spanish", "es/r4/lp-s", "es"),
    JwLanguage("T", "Portuguese", "pt/r5/lp-t", "pt"),
    JwLanguage("I", "Italian", "it/r6/lp-i", "it"),
)

/** Always lands on something showable - the first language when the code is unknown. */
fun jwLanguage(code: String): JwLanguage = JwLanguages.firstOrNull { it.code == code } ?: JwLanguages.first()

/**
 * Unlike jwLanguage, an unknown code is shown as the code itself rather than as the first
 * language's name.
 */
fun jwLanguageName(code: String): String = JwLanguages.firstOrNull { it.code == code }?.name ?: code

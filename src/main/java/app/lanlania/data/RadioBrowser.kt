/*
 * Fetches radio station lists from the radio-browser.info directory and turns them into
 * RadioStation values. stations chooses between a country path, which downloads up to 3000 of that
 * country's stations and filters them locally with genre.matches, and a worldwide path that asks
 * the server by tag. Both paths go through cached, which reuses a JSON file in the cache directory
 * while it is young enough and otherwise calls fetch and rewrites the file. fetch tries the
 * mirrors in order, repeating the whole round a set number of times. search and countClick call
 * fetch directly and skip the cache.
 */
package app.lanlania.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Station-id prefix for radio tracks. */
const val RADIO_ID_PREFIX = "radio:"

/** All-countries target. */
const val WORLDWIDE = ""

/**
 * The first entry has an empty tag, which worldwide turns into the plain top-voted station list
 * with no tag filter.
 */
val RadioGenres: List<RadioGenre> = listOf(
    RadioGenre("All stations", ""),
    RadioGenre("Pop", "pop", listOf("hits", "top 40")),
    RadioGenre("Rock", "rock"),
    RadioGenre("Classical", "classical", listOf("klassiek", "classique")),
    RadioGenre("Jazz", "jazz"),
    RadioGenre("Electronic", "electronic", listOf("electro", "techno", "house")),
    RadioGenre("Dance", "dance", listOf("club")),
    RadioGenre("Hip hop", "hip hop", listOf("hiphop", "rap")),
    RadioGenre("R&B", "r&b", listOf("rnb")),
    RadioGenre("Soul", "soul"),
    RadioGenre("Blues", "blues"),
    RadioGenre("Country", "country"),
    RadioGenre("Folk", "folk"),
    RadioGenre("Reggae", "reggae"),
    RadioGenre("Metal", "metal"),
    RadioGenre("Alternative", "alternative"),
    RadioGenre("Indie", "indie"),
    RadioGenre("Latin", "latin"),
    RadioGenre("World", "world"),
    RadioGenre("Ambient", "ambient"),
    RadioGenre("Lounge", "lounge"),
    RadioGenre("Chillout", "chill"),
    RadioGenre("Easy listening", "easy listening", listOf("adult contemporary")),
    RadioGenre("Oldies", "oldies", listOf("golden", "classic hits")),
    RadioGenre("70s", "70s"),
    RadioGenre("80s", "80s"),
    RadioGenre("90s", "90s"),
    RadioGenre("Christian", "christian", listOf("christelijk", "chrétien")),
    RadioGenre("Gospel", "gospel"),
    RadioGenre("News", "news", listOf("nieuws", "actualit", "information")),
    RadioGenre("Talk", "talk", listOf("praat", "parole")),
    RadioGenre("Sports", "sport", listOf("voetbal", "football")),
    RadioGenre("Public radio", "public radio", listOf("openbare", "publieke")),
    RadioGenre("Kids", "kids", listOf("kinder", "jeugd", "enfants"))
)

/**
 * Returns "Worldwide" for the empty WORLDWIDE code; otherwise returns the default locale's display
 * name, or the code itself when that name is blank.
 */
fun countryName(code: String): String {
    if (code == WORLDWIDE) return "Worldwide"
    val name = Locale("", code).getDisplayCountry(Locale.getDefault())
    return name.ifBlank { code }
}

// Small client for the radio-browser.info directory: station lists by
// country or genre, name search and click counting, cached on disk.
class RadioBrowser(context: Context) {

    /**
     * Created here so that cached can write its files without checking for the directory.
     */
    private val cacheDir = File(context.cacheDir, "radio").apply { mkdirs() }

    /**
     * Extra fields in the directory's JSON are ignored; any other decoding failure makes parse
     * return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The timeouts apply to each mirror request, so a failing fetch can wait this long once per
     * host per round.
     */
    private val http = NetworkWatcher.register(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build(),
    )

    // API mirrors, tried in this order. The lanlania.radio.hosts setting (addresses separated by
    // commas) takes their place, so that tests can point the directory at this machine.
    private val hosts = System.getProperty("lanlania.radio.hosts")?.split(',')
        ?: listOf("de1", "de2", "fi1", "nl1", "at1").map { "https://$it.api.radio-browser.info" }

    /**
     * Stations of a genre. In a country, that country's complete list is
     * downloaded and filtered locally; without a country, we query their
     * server by tag.
     */
    suspend fun stations(
        genre: RadioGenre,
        country: String,
        forceRefresh: Boolean = false,
    ): List<RadioStation> = withContext(Dispatchers.IO) {
        if (country.isEmpty()) {
            worldwide(genre, forceRefresh)
        } else {
            inCountry(genre, country, forceRefresh)
        }
    }

    private fun inCountry(genre: RadioGenre, country: String, forceRefresh: Boolean): List<RadioStation> {
        // The file is keyed by the lowercased code, so "NL" and "nl" share one download that is
        // kept for a week.
        val cache = File(cacheDir, "country_${country.lowercase(Locale.ROOT)}.json")
        val all = cached(cache, CACHE_COUNTRY_MS, forceRefresh) {
            val encoded = URLEncoder.encode(country, "UTF-8")
            fetch(
                "stations/bycountrycodeexact/$encoded" +
                    "?hidebroken=true&order=votes&reverse=true&limit=3000",
            )
        }
        // Genre filtering happens after the cache, so switching genres within one country reuses
        // the same download. distinctBy keeps the first, highest-voted station for each stream
        // URL, so the result can hold fewer than MAX_IN_COUNTRY entries.
        return all
            .filter { genre.matches(it.tags) }
            .take(MAX_IN_COUNTRY)
            .map { it.toStation() }
            .distinctBy { it.streamUrl }
    }

    private fun worldwide(genre: RadioGenre, forceRefresh: Boolean): List<RadioStation> {
        // Builds the cache key from the genre's name, for example "Hip hop" becomes "hip_hop" and
        // "R&B" becomes "r_b".
        val slug = genre.name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "_")
        val cache = File(cacheDir, "world_$slug.json")
        val stations = cached(cache, CACHE_GENRE_MS, forceRefresh) {
            val path = if (genre.tag.isEmpty()) {
                "stations?hidebroken=true&order=votes&reverse=true&limit=$MAX_STATIONS"
            } else {
                val encoded = URLEncoder.encode(genre.tag, "UTF-8")
                "stations/bytag/$encoded?hidebroken=true&order=votes&reverse=true&limit=$MAX_STATIONS"
            }
            // Three rounds over five mirrors allow up to fifteen requests before giving up.
            fetch(path, attempts = 3)
        }
        return stations
            .take(MAX_STATIONS)
            .map { it.toStation() }
            .distinctBy { it.streamUrl }
    }

    /** Searches radios by name, through the directory; stations of [country] come first. */
    suspend fun search(text: String, country: String): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // Trimming keeps stray spaces around the text out of the query.
            val encoded = URLEncoder.encode(text.trim(), "UTF-8")
            val path =
                "stations/search?name=$encoded&hidebroken=true&order=votes&reverse=true&limit=$MAX_SEARCH"
            // There is no cache here, so fetch errors and unparsable answers reach the caller.
            val found = parse(fetch(path))
                ?: throw IllegalStateException("The radio directory sent something unexpected.")
            // true sorts before false, so stations of the chosen country come first. The sort is
            // stable, so vote order survives within each group. With an empty country every key is
            // false and the order is unchanged.
            found
                .sortedByDescending { country.isNotEmpty() && it.countrycode.equals(country, true) }
                .map { it.toStation() }
                .distinctBy { it.streamUrl }
        }

    /** "Registers" a play with the directory; failures are ignored. */
    suspend fun countClick(id: String) {
        withContext(Dispatchers.IO) {
            // Only one round over the mirrors is tried, and any error is discarded.
            runCatching { fetch("url/$id", attempts = 1) }
        }
    }

    // ---- transport --------------------------------------------------

    /**
     * Tries each mirror in turn, [attempts] rounds over; throws the last
     * error when none of them answers.
     */
    private fun fetch(path: String, attempts: Int = 2): String {
        var lastError: Exception? = null
        // Each round walks the whole host list from the start. For example, two attempts over five
        // hosts makes at most ten requests.
        repeat(attempts) {
            for (host in hosts) {
                val request = Request.Builder()
                    .url("$host/json/$path")
                    .header("User-Agent", "Lanlania/0.1")
                    .build()
                try {
                    http.newCall(request).execute().use { response ->
                        if (response.isSuccessful) return response.body.string()
                        // A non-2xx answer is recorded and the loop moves on to the next host.
                        lastError = IllegalStateException("HTTP ${response.code}")
                        Log.w(TAG, "$host answered HTTP ${response.code} for $path")
                    }
                } catch (error: UnknownHostException) {
                    Log.w(TAG, "$host: no such host")
                    lastError = error
                } catch (error: IOException) {
                    Log.w(TAG, "$host failed: ${error.javaClass.simpleName}: ${error.message}")
                    lastError = error
                }
            }
        }
        // The fallback message is used only if nothing was recorded, for example when attempts is
        // zero.
        throw lastError ?: IllegalStateException("The radio directory didn't answer.")
    }

    private fun cached(
        file: File,
        maxAgeMs: Long,
        forceRefresh: Boolean,
        load: () -> String,
    ): List<RadioBrowserStation> {
        val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs
        // forceRefresh skips a fresh file but not the fallback below. A fresh file that fails to
        // parse also falls through to the network.
        if (fresh && !forceRefresh) parse(file.readText())?.let { return it }
        return try {
            val body = load()
            val parsed = parse(body)
                ?: throw IllegalStateException("The radio directory sent something unexpected.")
            // The raw body is written only after it parses, so a bad answer never overwrites a
            // usable cached copy.
            file.writeText(body)
            Log.i(TAG, "${file.name}: ${parsed.size} stations")
            parsed
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so it never turns into a cache
            // fallback.
            throw error
        } catch (error: Exception) {
            // On any other failure, a cached file of any age is used; the error is thrown only
            // when no parsable file exists.
            if (file.exists()) parse(file.readText())?.let { return it }
            throw error
        }
    }

    /** Only stations that give a direct stream. */
    private fun parse(body: String): List<RadioBrowserStation>? = runCatching {
        // Keeps only entries with hls equal to 0 and a non-blank resolved URL and name.
        json.decodeFromString<List<RadioBrowserStation>>(body)
            .filter { it.hls == 0 && it.urlResolved.isNotBlank() && it.name.isNotBlank() }
    }.getOrNull()

    /**
     * A favicon not starting with "http" becomes null.
     */
    private fun RadioBrowserStation.toStation() = RadioStation(
        stationuuid,
        name.trim(),
        urlResolved,
        shortCountry(countrycode, country),
        codec,
        bitrate,
        favicon.takeIf { it.startsWith("http") },
    )

    /**
     * The country's name as the system shows it for a two-letter code;
     * otherwise the directory's own name.
     */
    private fun shortCountry(code: String, fallback: String): String {
        // Codes that are not two letters long use the directory's own country name.
        if (code.length != 2) return fallback
        val localized = Locale("", code).getDisplayCountry(Locale.getDefault())
        // A blank name, or one that only echoes the code back, also falls back to the directory's
        // name.
        return localized.takeUnless { it.isBlank() || it == code } ?: fallback
    }

    private companion object {
        const val TAG = "RadioBrowser"

        /**
         * Seven days, which is 604,800,000 ms; the genre cache below lasts one day, 86,400,000 ms.
         */
        const val CACHE_COUNTRY_MS = 7L * 24 * 60 * 60 * 1000
        const val CACHE_GENRE_MS = 24L * 60 * 60 * 1000

        /**
         * Caps applied after local filtering (country), in the worldwide query and list, and in
         * the search query.
         */
        const val MAX_IN_COUNTRY = 1000
        const val MAX_STATIONS = 150
        const val MAX_SEARCH = 100
    }
}

package app.lanlania.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Disk cache so the library appears offline. JSON files in the app cache dir,
 * keyed per server+user so switching servers never shows stale data.
 */
class LibraryCache(context: Context) {

    /**
     * Created once at construction; every cache file for every server and user sits flat in this
     * one directory.
     */
    private val dir = File(context.cacheDir, "library").apply { mkdirs() }
    /**
     * Unknown JSON keys are skipped, so a file holding extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The key is the MD5 of "baseUrl|username" as two hex digits per byte, cut to the first 10
     * characters, so name "albums" maps to "<10 hex>_albums.json"; the password plays no part.
     */
    private fun file(owner: ServerConfig, name: String): File {
        val key = MessageDigest.getInstance("MD5")
            .digest("${owner.baseUrl}|${owner.username}".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(10)
        return File(dir, "${key}_$name.json")
    }

    /**
     * Returns null if the file does not exist or if reading or decoding throws.
     */
    suspend fun <T> load(owner: ServerConfig, name: String, serializer: KSerializer<T>): T? =
        withContext(Dispatchers.IO) {
            runCatching {
                val f = file(owner, name)
                if (f.exists()) json.decodeFromString(serializer, f.readText()) else null
            }.getOrNull()
        }

    suspend fun <T> save(owner: ServerConfig, name: String, serializer: KSerializer<T>, value: T) {
        withContext(Dispatchers.IO) {
            runCatching {
                val f = file(owner, name)
                // Writes the whole JSON to a ".part" file first, then renames it over the target,
                // so load never reads a half-written file; any exception is dropped silently.
                val tmp = File(f.path + ".part")
                tmp.writeText(json.encodeToString(serializer, value))
                tmp.renameTo(f)
            }
        }
    }
}

package app.lanlania.data

import android.content.Context
import java.io.File
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Carica l'intera libreria una volta sola e costruisce l'albero a cartelle dai `path`.
 */
class FolderLibrary(context: Context) {
    private val file = File(File(context.cacheDir, "folders").also { it.mkdirs() }, "songs2.json")

    init { File(file.parentFile, "songs.json").delete() }
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Track.serializer())

    fun hasCache() = file.exists()

    /**
     * Usa il cache se è più recente di `maxAgeMs` e non si forza; altrimenti riscarica tutto.
     * Se lo scaricamento fallisce, ripiega sul cache.
     */
    suspend fun load(
        client: SubsonicClient,
        force: Boolean,
        maxAgeMs: Long = MAX_AGE_MS,
        onProgress: (loaded: Int) -> Unit,
    ): FolderIndex = withContext(Dispatchers.IO) {
        val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs
        if (fresh && !force) readCache()?.let { return@withContext it }
        try {
            fetchAll(client, onProgress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            readCache() ?: throw e
        }
    }

    private suspend fun fetchAll(client: SubsonicClient, onProgress: (Int) -> Unit): FolderIndex {
        val all = ArrayList<Track>()
        val seen = HashSet<String>()
        var offset = 0
        while (true) {
            val page = client.songsPage(offset, PAGE)
            all += page.filter { seen.add(it.id) }
            offset += page.size
            onProgress(all.size)
            if (page.size < PAGE) break
        }
        file.writeText(json.encodeToString(serializer, all))
        return FolderIndex.build(all)
    }

    private fun readCache(): FolderIndex? = runCatching {
        // Il testo viene normalizzato in NFC prima di decodificarlo.
        val text = Normalizer.normalize(file.readText(), Normalizer.Form.NFC)
        FolderIndex.build(json.decodeFromString(serializer, text))
    }.getOrNull()

    private companion object {
        /** Una settimana. */
        const val MAX_AGE_MS = 604_800_000L
        const val PAGE = 500
    }
}

/*
 * Clears the image loader's memory and disk caches, then deletes the files directly inside three
 * cache subdirectories.
 */
package app.lanlania.ui

import android.app.Application
import coil3.SingletonImageLoader
import java.io.File

internal class ClearCacheAction(private val app: Application) {
    suspend fun run() {
        SingletonImageLoader.get(app).run {
            memoryCache?.clear()
            diskCache?.clear()
        }
        // A missing subdirectory gives a null listing and is skipped.
        listOf("folders", "radio", "library").forEach { sub ->
            File(app.cacheDir, sub).listFiles()?.forEach { it.delete() }
        }
    }
}

/*
 * Deletes the files directly inside the cache's radio subdirectory; a missing directory is
 * skipped.
 */
package app.lanlania.ui

import java.io.File

internal class ClearRadioCache(private val model: MainViewModel) {
    suspend fun run() {
        File(model.application.cacheDir, "radio").listFiles()?.forEach { it.delete() }
    }
}

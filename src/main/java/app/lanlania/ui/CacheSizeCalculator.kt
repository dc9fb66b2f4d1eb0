/*
 * Sums the byte sizes of every file anywhere under the cache directory tree.
 */
package app.lanlania.ui

internal class CacheSizeCalculator(private val model: MainViewModel) {
    suspend fun run(): Long = model.application.cacheDir.walkTopDown()
        .filter { it.isFile }.sumOf { it.length() }
}

/*
 * Checks that LibraryCache keys saved lists by base URL and user name but not by password. A saved
 * list is found again after the password changes, while a different user or a different base URL
 * finds nothing.
 */
package app.lanlania.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryCacheTest {
    @Test fun theLibraryIsKeptPerServerAndUser() = runBlocking {
        val cache = LibraryCache(ApplicationProvider.getApplicationContext())
        val serializer = ListSerializer(Album.serializer())
        val home = ServerConfig("http://music.lan", "ama", "x")
        cache.save(home, "albums", serializer, listOf(Album("al1", "Gold Coast Mornings")))
        // single fails if anything other than exactly one album comes back.
        assertEquals("Gold Coast Mornings", cache.load(home.copy(password = "changed"), "albums", serializer)?.single()?.name)
        assertNull(cache.load(home.copy(username = "kofi"), "albums", serializer))
        assertNull(cache.load(home.copy(baseUrl = "http://other.lan"), "albums", serializer))
    }
}

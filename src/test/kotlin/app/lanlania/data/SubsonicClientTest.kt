/*
 * Exercises SubsonicClient against the server started by Stubs.music: login errors, a missing
 * album, search mapping, cover cache keys, and changes to playlists and stars. The tests share one
 * client. playlistsAndStarsChangeOnTheServer deletes its playlist and unstars s5 again before it
 * ends.
 */
package app.lanlania.data

import app.lanlania.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubsonicClientTest {
    private val client = SubsonicClient(ServerConfig(Stubs.music, "demo", "sesame"))

    @Test fun wrongPasswordIsRejectedWithTheServersError() = runBlocking {
        val error = runCatching { SubsonicClient(ServerConfig(Stubs.music, "demo", "nope")).ping() }.exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("Wrong username or password"))
        // With nothing answering on that address, reachable returns false within the one second
        // passed in.
        assertEquals(false, SubsonicClient(ServerConfig("http://127.0.0.1:9", "demo", "sesame")).reachable(1_000))
    }

    @Test fun failedStatusThrowsAndMissingAlbumIsAnError() = runBlocking {
        val error = runCatching { client.tracks("nope") }.exceptionOrNull()
        assertTrue("$error", error?.message.orEmpty().contains("Album not found"))
    }

    @Test fun searchMapsArtistsAlbumsAndSongs() = runBlocking {
        val result = client.search("blue", artistCount = 5)
        assertEquals(listOf("Kofi Blue"), result.artists.map { it.name })
        assertEquals(listOf("Blue Hours" to "Kofi Blue", "Night Drive" to "Kofi Blue"), result.albums.map { it.name to it.artist })
        assertEquals(listOf("Blue Hour"), result.tracks.map { it.title })
        assertEquals("ar2", result.tracks.single().artistId)
    }

    @Test fun coverCacheKeyIgnoresTheAuthParameters() {
        val a = client.coverArtUrl("al1", 512)
        val b = SubsonicClient(ServerConfig(Stubs.music, "demo", "sesame")).coverArtUrl("al1", 600)
        assertTrue(a != b) // each client has its own salt
        // The keys match even though the sizes asked for were 512 and 600, and both keys end in
        // :al1:600; a URL without those parameters is returned unchanged.
        assertEquals(CoverCache.key(a), CoverCache.key(b))
        assertTrue(CoverCache.key(a).endsWith(":al1:600"))
        assertEquals("http://x/a.png", CoverCache.key("http://x/a.png"))
    }

    @Test fun playlistsAndStarsChangeOnTheServer() = runBlocking {
        client.createPlaylist("Road Trip", listOf("s1", "s2"))
        val made = client.playlists().single { it.name == "Road Trip" }
        // Removing index 0 drops the first entry, s1, which leaves only s2.
        client.removeFromPlaylist(made.id, listOf(0))
        assertEquals(listOf("s2"), client.playlistTracks(made.id).map { it.id })
        client.deletePlaylist(made.id)
        assertTrue(client.playlists().none { it.id == made.id })
        client.setStarred(StarKind.Song, "s5", true)
        assertTrue(client.starred().songs.any { it.id == "s5" })
        client.setStarred(StarKind.Song, "s5", false)
        assertTrue(client.starred().songs.none { it.id == "s5" })
    }
}

/*
 * Covers song and collection action sheets, playlist editing, favorites, lyrics and fuzzy radio.
 * Actions are triggered through the UI. Results are checked against the music server through a
 * SubsonicClient using the same login, or against the shared player's queue. Several tests restore
 * what they change on the server: starring s5 and s9, and the Scratch playlist. Additions to
 * Morning Mix are checked only at its end, with last() and takeLast.
 */
package app.lanlania.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.lanlania.Stubs
import app.lanlania.data.ServerConfig
import app.lanlania.data.SubsonicClient
import app.lanlania.player.FuzzyLinks
import app.lanlania.player.FuzzyRadio
import app.lanlania.player.PlaybackManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaylistsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A client that talks to the server directly, so changes the app makes can be read back.
     */
    private val server = SubsonicClient(ServerConfig(Stubs.music, "demo", "sesame"))

    /**
     * Read on the main thread after Compose settles. The !! assumes a song has already been
     * started.
     */
    private fun queue(): List<String> = rule.runOnIdle {
        PlaybackManager.player.value!!.queueIds()
    }

    private fun openAlbum(name: String, song: String) {
        rule.waitFor(name)
        rule.onNodeWithText(name).performClick()
        rule.waitFor(song)
    }

    /** Plays [song] from [album], paused, and opens the now-playing screen. */
    private fun openNowPlaying(album: String, song: String) {
        openAlbum(album, song)
        rule.onNodeWithText(song).performClick()
        // Paused so that the position and queue stay put while the screen is checked.
        rule.runOnIdle { PlaybackManager.localPlayer.pause() }
        // The last node with the song's title is the mini player, and tapping it opens the
        // now-playing screen.
        rule.onAllNodesWithText(song).onLast().performClick()
    }

    /**
     * A long press on the first node with the song's title, the row in the list, opens the song's
     * action sheet.
     */
    private fun songSheet(song: String) = rule.onAllNodesWithText(song).onFirst().performTouchInput { longClick() }

    @Test fun theSongSheetStarsQueuesAndAddsToAPlaylist() {
        launchLoggedIn().use {
            openAlbum("Blue Hours", "Harbour Lights")
            rule.onNodeWithText("Blue Hour").performClick()
            songSheet("Harbour Lights")
            rule.onNodeWithText("Add to favorites").performClick()
            // Starring goes to the server asynchronously, so the server is polled until s5 is
            // listed.
            rule.waitUntil(10_000) { runBlocking { server.starred().songs.any { it.id == "s5" } } }
            songSheet("Harbour Lights")
            rule.onNodeWithText("Remove from favorites").performClick()
            rule.waitUntil(10_000) { runBlocking { server.starred().songs.none { it.id == "s5" } } }
            songSheet("Harbour Lights")
            rule.onNodeWithText("Play next").performClick()
            songSheet("Blue Hour")
            rule.onNodeWithText("Add to queue").performClick()
            // Blue Hour (s4) plays from an album of s4 and s5. "Play next" puts s5 right after it,
            // and "Add to queue" appends s4, which gives s4, s5, s5, s4.
            rule.waitUntil(10_000) { queue() == listOf("s4", "s5", "s5", "s4") }
            songSheet("Harbour Lights")
            rule.onNodeWithText("Add to playlist").performClick()
            rule.onNodeWithText("Morning Mix").performClick()
            rule.waitFor("Added to Morning Mix")
            // The added song must be the playlist's new last track.
            assertEquals("s5", runBlocking { server.playlistTracks("pl1").last().id })
        }
    }

    @Test fun theCollectionSheetQueuesAndAddsAllToAPlaylist() {
        launchLoggedIn().use {
            openAlbum("Gold Coast Mornings", "Palm Wine")
            rule.onNodeWithText("Palm Wine").performClick()
            rule.onNodeWithContentDescription("Actions for these songs").performClick()
            rule.onNodeWithText("Add to queue").performClick()
            // The whole album s1, s2, s3 is appended after the same three already queued.
            rule.waitUntil(10_000) { queue() == listOf("s1", "s2", "s3", "s1", "s2", "s3") }
            rule.onNodeWithContentDescription("Actions for these songs").performClick()
            rule.onNodeWithText("Add to playlist").performClick()
            // Read-only playlists must not be offered as targets.
            rule.onNodeWithText("Shared Favourites").assertDoesNotExist()   // read-only
            rule.onNodeWithText("Morning Mix").performClick()
            rule.waitFor("Added to Morning Mix")
            // Only the tail is compared, since Morning Mix holds earlier tracks and additions from
            // other tests.
            assertEquals(listOf("s1", "s2", "s3"), runBlocking { server.playlistTracks("pl1") }.map { it.id }.takeLast(3))
        }
    }

    @Test fun aPlaylistIsRenamedLosesASongAndIsDeleted() {
        // Created on the server before launch, so the playlist list already shows it. It holds s1
        // and s4.
        runBlocking { server.createPlaylist("Scratch", listOf("s1", "s4")) }
        launchLoggedIn().use { scenario ->
            val vm = { block: (MainViewModel) -> Unit -> scenario.onActivity { block(ViewModelProvider(it)[MainViewModel::class.java]) } }
            rule.onAllNodesWithText("Playlists").onFirst().performClick()
            rule.waitFor("Scratch")
            rule.onNodeWithText("Scratch").performClick()
            rule.waitFor("Blue Hour")
            songSheet("Sunrise in Kumasi")
            // This removes s1, Sunrise in Kumasi, leaving Blue Hour.
            rule.onNodeWithText("Remove from this playlist").performClick()
            rule.waitFor("Removed from Scratch")
            // The name dialogs' fields don't take typed text under Robolectric: their names go in directly.
            vm { it.createPlaylist("  ", emptyList()) }
            rule.waitFor("A playlist needs a name.")
            // The trailing space in "Scratch B " is expected to be trimmed, as the message below
            // shows.
            vm { it.renamePlaylist(runBlocking { server.playlists() }.single { p -> p.name == "Scratch" }, "Scratch B ") }
            rule.waitFor("Renamed to Scratch B")
            rule.waitFor("Scratch B", substring = false)   // the open page's title
            rule.onNodeWithText("Delete").performClick()
            // The first Delete opens a confirmation, and the last Delete node is the button that
            // confirms it.
            rule.onAllNodesWithText("Delete").onLast().performClick()
            rule.waitFor("Deleted Scratch B")
            rule.waitFor("Morning Mix")   // back on the playlists
            val left = runBlocking { server.playlists() }.map { it.name }
            // No playlist starting with "Scratch" may remain. The message lists the names left.
            assertTrue(left.toString(), left.none { it.startsWith("Scratch") })
        }
    }

    @Test fun aSongStarredFromNowPlayingShowsInFavorites() {
        launchLoggedIn().use {
            openNowPlaying("Night Drive", "Coastal Road")
            rule.onNodeWithContentDescription("Add to favorites").performClick()
            // The star button's description flips once the change has gone through.
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Remove from favorites").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Close").performClick()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onAllNodesWithText("Favorites").onFirst().performClick()
            rule.waitFor("Palm Wine")
            // At least two nodes are required: the favorites row and the mini player still showing
            // the song.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Coastal Road").fetchSemanticsNodes().size >= 2 }
            // Unstarred on the server so that the favorites stay as the other tests expect them.
            rule.runOnIdle { runBlocking { server.setStarred(app.lanlania.data.StarKind.Song, "s9", false) } }
        }
    }

    @Test fun lyricsFollowThePositionAndSayWhenThereAreNone() {
        launchLoggedIn().use {
            openNowPlaying("Gold Coast Mornings", "Sunrise in Kumasi")
            rule.onNodeWithText("Lyrics").performClick()
            rule.waitFor("And the day begins")
            rule.onNodeWithText("Kumasi wakes to the drums").performClick()
            // Tapping a synced line seeks to it, so the position must land between 2 000 and 2 900
            // ms.
            rule.waitUntil(5_000) { rule.runOnIdle { PlaybackManager.localPlayer.currentPosition } in 2_000..2_900 }
            rule.runOnIdle { PlaybackManager.localPlayer.seekToNextMediaItem() }   // Market Day has none
            rule.waitFor("Your server has no lyrics for this song.")
            // Played directly, so the now-playing screen switches to s4's unsynced lyrics.
            rule.runOnIdle { PlaybackManager.play(listOf(app.lanlania.data.Track("s4", "Blue Hour", "Kofi Blue")), 0) }
            rule.waitFor("The harbour sleeps below")   // plain lyrics
            // Back closes the player with its lyrics, over the album page, which a second Back leaves.
            fun shown(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
            Espresso.pressBack()
            rule.waitUntil(5_000) { !shown("Repeat is off") }
            rule.onNodeWithText("Palm Wine").assertExists()
            Espresso.pressBack()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Palm Wine").fetchSemanticsNodes().isEmpty() }
            rule.onAllNodesWithText("Blue Hour").onLast().performClick()   // the mini player
            rule.waitUntil(5_000) { shown("Repeat is off") }
            // Reopening the player must not bring the lyrics view back.
            assertTrue(rule.onAllNodesWithText("The harbour sleeps below").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun fuzzyRadioLinksArtistsAndKeepsPlayingSimilarSongs() {
        launchLoggedIn().use {
            openAlbum("Gold Coast Mornings", "Sunrise in Kumasi")
            rule.onNodeWithText("Sunrise in Kumasi").performClick()
            rule.onAllNodesWithText("Sunrise in Kumasi").onLast().performClick()
            rule.onNodeWithText("Fuzzy radio").performClick()
            rule.onNodeWithText("Link Ama Mensah to another artist…").performClick()
            // Typing "harm" narrows the artist picker to The Harmattan.
            rule.onNode(hasSetTextAction()).performTextInput("harm")
            rule.onNodeWithText("The Harmattan").performClick()
            // The link is stored in FuzzyLinks, and its second artist is checked.
            rule.waitUntil(5_000) { FuzzyLinks.links.value.any { it.b.name == "The Harmattan" } }
            rule.onNodeWithText("Start from this song").performClick()
            // Radio mode must be on and must have queued more than the starting song.
            rule.waitUntil(15_000) { FuzzyRadio.active.value && queue().size > 1 }
            rule.onNodeWithText("Stop fuzzy radio").performClick()
            rule.waitUntil(5_000) { !FuzzyRadio.active.value }
        }
    }
}

/*
 * Drives the library screens under Robolectric on a fixed phone-sized screen. Each test launches
 * the app already logged in, waits for text loaded from the music server, and clicks through
 * sections, pages and search. It then checks what is shown, or which song id PlaybackManager's
 * player has loaded. Section, layout and sort choices are checked across two launches, so they
 * must be stored through ViewPrefs and not only held in memory.
 */
package app.lanlania.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import app.lanlania.Stubs
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.ServerConfig
import app.lanlania.player.PlaybackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryTest {
    /**
     * An empty rule, because each test launches the activity itself through launchLoggedIn.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The id is read inside runOnIdle, so it is taken on the main thread after Compose settles.
     * waitUntil throws after 10 s, so this returns a non-null id.
     */
    private fun playing(): String? {
        var id: String? = null
        rule.waitUntil(10_000) { rule.runOnIdle { id = PlaybackManager.player.value?.currentMediaItem?.mediaId }; id != null }
        return id
    }

    /**
     * The "Albums" text serves as the sign that the section list is up. onFirst is used because
     * the section's name may sit on more than one node.
     */
    private fun open(section: String) {
        rule.waitFor("Albums")
        rule.onAllNodesWithText(section).onFirst().performClick()
    }

    /**
     * The password "changed" is refused, which must lead to the login error alone and never to a
     * "Couldn't load" message.
     */
    @Test fun aSavedLoginThatTheServerRefusesGoesBackToTheLoginWithItsMessage() {
        launchLoggedIn(ServerConfig(Stubs.music, "demo", "changed")).use {
            rule.waitFor("The server didn't accept your login. Check the details and try again.")
            // Waiting for idle lets any late loading error appear before asserting that there is
            // none.
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Couldn't load", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun aServerDownAtTheStartIsTriedAgainWhenTheNetworkChanges() {
        // The server is started only to get a port, then killed and awaited, so the app starts
        // against an address where nothing answers.
        val (port, down) = Stubs.start("music_server.py")
        down.destroy(); down.waitFor()
        launchLoggedIn(ServerConfig("http://127.0.0.1:$port", "demo", "sesame")).use {
            rule.waitFor("Couldn't load")
            // Restarted on the same port, so the URL the app already holds works again once the
            // network change triggers a retry.
            val server = Stubs.start("music_server.py", port = port).second
            NetworkWatcher.simulateChange()
            rule.waitUntil(15_000) {   // the settle delay on the app's clock, the server on the real one
                // Each poll sleeps 50 ms of real time and idles 100 ms of simulated main-looper
                // time.
                Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                rule.onAllNodesWithText("Gold Coast Mornings").fetchSemanticsNodes().isNotEmpty()
            }
            // Destroyed here so the process doesn't outlive the test.
            server.destroy()
        }
    }

    @Test fun sectionAndLayoutAreKeptAcrossRestarts() {
        // Recreating the activity after choosing Artists and Grid, then launching afresh, checks
        // that both choices were written to ViewPrefs.
        launchLoggedIn().use { scenario ->
            open("Artists")
            rule.waitFor("1 album")
            rule.onNodeWithContentDescription("Grid").performClick()
            scenario.recreate()
        }
        launchLoggedIn().use {
            rule.waitFor("Kofi Blue")
            assertEquals(Section.Artists, ViewPrefs(androidx.test.core.app.ApplicationProvider.getApplicationContext()).section())
            assertEquals(Layout.Grid, ViewPrefs(androidx.test.core.app.ApplicationProvider.getApplicationContext()).layout(Section.Artists))
        }
    }

    /** [names] in the order the screen shows them, row by row. */
    private fun shownOrder(vararg names: String) = names.sortedBy { n ->
        rule.onNodeWithText(n).fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left }
    }

    @Test fun albumAndArtistSortOrdersAreChosenAndKept() {
        launchLoggedIn().use {
            rule.waitFor("Night Drive")
            // By default titles come in alphabetical order.
            assertEquals(listOf("Blue Hours", "Night Drive"), shownOrder("Night Drive", "Blue Hours"))
            rule.onNodeWithText("Recently added").performClick()   // the server's newest first
            // Polled, because the new order only appears after the list reloads.
            rule.waitUntil(10_000) { shownOrder("Blue Hours", "Night Drive") == listOf("Night Drive", "Blue Hours") }
            open("Artists")
            rule.waitFor("Kofi Blue")
            // Artist names are also alphabetical by default.
            assertEquals(listOf("Ama Mensah", "The Harmattan"), shownOrder("The Harmattan", "Ama Mensah"))
            rule.onNodeWithText("Most albums").performClick()
            // With "Most albums", the order is expected to be The Harmattan, then Kofi Blue, then
            // Ama Mensah.
            rule.waitUntil(10_000) { shownOrder("Ama Mensah", "Kofi Blue", "The Harmattan") == listOf("The Harmattan", "Kofi Blue", "Ama Mensah") }
        }
        // The second launch must come back with both sort choices still applied.
        launchLoggedIn().use {
            rule.waitFor("Kofi Blue")
            assertEquals(listOf("The Harmattan", "Kofi Blue", "Ama Mensah"), shownOrder("Ama Mensah", "Kofi Blue", "The Harmattan"))
            open("Albums")
            rule.waitFor("Night Drive")
            assertEquals(listOf("Night Drive", "Blue Hours"), shownOrder("Blue Hours", "Night Drive"))
        }
    }

    @Test fun openAnAlbumAndPlayATrack() {
        launchLoggedIn().use {
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("Gold Coast Mornings").performClick()
            rule.waitFor("Market Day")
            rule.onNodeWithText("Market Day").performClick()
            // Tapping the track loads Market Day, id s2, into the player.
            assertEquals("s2", playing())
        }
    }

    @Test fun artistPageShowsAlbumsBioAndTopSongs() {
        launchLoggedIn().use {
            open("Artists")
            rule.waitFor("1 album")
            rule.onNodeWithText("Ama Mensah").performClick()
            rule.waitFor("highlife from Kumasi")
            rule.waitFor("Top songs")
            // onFirst is used because Palm Wine may show in more than one list on the page.
            rule.onAllNodesWithText("Palm Wine").onFirst().performClick()
            assertEquals("s3", playing())
        }
    }

    @Test fun genresMergeSpellingsAndListUntaggedAlbums() {
        launchLoggedIn().use {
            open("Genres")
            rule.waitFor("No genre")
            rule.onNodeWithText("Electronic").performClick()
            rule.waitFor("Dust and Rain")   // tagged "Electronica"
            rule.waitFor("Night Drive")     // tagged "Electronic"
            Espresso.pressBack()
            // "Jazz" and "jazz" are one entry, with both albums.
            rule.onNodeWithText("Jazz", substring = true).assertExists().performClick()
            rule.waitFor("Blue Hours")
            rule.waitFor("Dry Season")
            Espresso.pressBack()
            rule.onNodeWithText("No genre").performClick()
            rule.waitFor("Field Recordings")
        }
    }

    @Test fun browseFoldersAndPlayOne() {
        launchLoggedIn().use {
            open("Folders")
            // An exact match, so the tab labelled "Folders" doesn't satisfy the wait.
            rule.waitFor("Folder", substring = false)
            // The artist's name can appear on several nodes, and the first opens its folder.
            rule.onAllNodesWithText("Ama Mensah").onFirst().performClick()
            rule.waitFor("Gold Coast Mornings")
            rule.onNodeWithText("Play this folder").performClick()
            assertEquals("s1", playing())
        }
    }

    @Test fun openAMixAndPlayIt() {
        launchLoggedIn().use {
            open("Mixes")
            rule.waitFor("Recently added")
            // The mix title may appear on more than one node, and the first is opened.
            rule.onAllNodesWithText("Recently added", substring = true).onFirst().performClick()
            rule.waitFor("Coastal Road")   // the newest album comes first
            rule.onNodeWithText("Coastal Road").performClick()
            assertEquals("s9", playing())
        }
    }

    @Test fun playlistsAndFavoritesPlay() {
        launchLoggedIn().use {
            open("Playlists")
            rule.waitFor("Morning Mix")
            rule.onNodeWithText("Morning Mix").performClick()
            rule.waitFor("Dry Season")
            rule.onNodeWithText("Dry Season").performClick()
            assertEquals("s6", playing())
            // Back leaves the playlist page, so the next open() finds the section list.
            Espresso.pressBack()
            open("Favorites")
            rule.waitFor("Palm Wine")
            rule.onNodeWithText("Palm Wine").performClick()
            assertEquals("s3", playing())
        }
    }

    @Test fun searchShowsEachKindAndBackClearsIt() {
        launchLoggedIn().use {
            rule.waitFor("Albums")
            // The screen's only text field is the search box.
            rule.onNode(hasSetTextAction()).performTextInput("blue")
            rule.waitFor("Songs")
            rule.waitFor("Kofi Blue")
            rule.waitFor("Blue Hours")
            // Exact text, so "Blue Hours" and "Kofi Blue" don't match, and the tap plays s4.
            rule.onNodeWithText("Blue Hour").performClick()
            assertEquals("s4", playing())
            Espresso.pressBack()
            rule.waitFor("Gold Coast Mornings")
            // Back clears the search, so the "Songs" heading must be gone.
            assertTrue(rule.onAllNodesWithText("Songs").fetchSemanticsNodes().isEmpty())
        }
    }
}


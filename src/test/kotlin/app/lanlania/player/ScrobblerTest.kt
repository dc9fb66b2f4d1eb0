/*
 * Checks what a Scrobbler reports to a music server while a song plays. A fake player's position
 * moves with Robolectric's main-looper clock, and listen() steps that clock one second at a time.
 * server() then asks the server over HTTP whether the song is listed as now playing and how many
 * plays it has. Each listen uses its own song id, so one listen's report can't satisfy another's
 * assertion.
 */
package app.lanlania.player

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import app.lanlania.Stubs
import app.lanlania.data.ServerConfig
import app.lanlania.data.SubsonicClient
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScrobblerTest {
    /** A player that plays [id] ([durationMs] long) and moves on with the main looper's clock. */
    private class Playing(private val id: String, private val durationMs: Long) : SimpleBasePlayer(Looper.getMainLooper()) {
        /**
         * uptimeMillis follows the clock that ShadowLooper.idleMainLooper advances, so the
         * position below is the simulated time since this player was made.
         */
        private val started = android.os.SystemClock.uptimeMillis()
        /**
         * The position is given as a supplier that is evaluated each time it is read, so it keeps
         * growing without the player announcing a state change. The duration is in microseconds:
         * 80 000 ms becomes 80 000 000 µs.
         */
        override fun getState(): State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAllCommands().build())
            .setPlaylist(listOf(MediaItemData.Builder(id).setMediaItem(MediaItem.Builder().setMediaId(id).build())
                .setDurationUs(durationMs * 1000).build()))
            .setPlayWhenReady(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(Player.STATE_READY)
            .setContentPositionMs { android.os.SystemClock.uptimeMillis() - started }
            .build()
        /**
         * Play and pause requests complete at once and change nothing, since getState always
         * reports playing.
         */
        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> = Futures.immediateVoidFuture()
    }

    /**
     * Main.immediate runs the Scrobbler's work on the Robolectric main looper that listen() drives
     * by hand. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** A server of its own, which no other test plays songs on. */
    private companion object {
        // Started once, on first use, and its URL is built from the first element of the returned
        // pair as the port.
        val music by lazy { "http://127.0.0.1:${Stubs.start("music_server.py").first}" }
    }

    /**
     * These credentials must match the password hashed in server(), since both talk to the same
     * server.
     */
    private val client = SubsonicClient(ServerConfig(music, "demo", "sesame"))

    /**
     * Cancelling stops the Scrobbler's coroutines so they don't run on after the test.
     */
    @After fun stop() = scope.cancel()

    /**
     * The Scrobbler is not kept, because its work lives in scope. The loop advances simulated time
     * by one second per step, for the given number of seconds.
     */
    private fun listen(player: Player, enabled: Boolean, seconds: Int) {
        Scrobbler(scope, { player }, { client }, { enabled })
        repeat(seconds) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // The short real sleep gives that thread time to finish before the next step and
            // before the server is queried.
            Thread.sleep(20)   // the report itself goes out on an IO thread
        }
    }

    /** What the music server stand-in knows of [id]: now playing, and its play count. */
    private fun server(id: String): Pair<Boolean, Int> {
        val salt = "0123abcd"
        // This is Subsonic token authentication: t is the hex MD5 of the password followed by the
        // salt s.
        val token = MessageDigest.getInstance("MD5").digest("sesame$salt".toByteArray()).joinToString("") { "%02x".format(it) }
        val auth = "u=demo&t=$token&s=$salt&f=json"
        // A plain text search of the JSON reply, so it depends on the server writing the id as
        // "id": "…" with one space.
        val now = URL("$music/rest/getNowPlaying?$auth").readText().contains("\"id\": \"$id\"")
        // If the reply has no playCount, the count below falls back to 0.
        val plays = Regex("\"playCount\": (\\d+)").find(URL("$music/rest/getSong?id=$id&$auth").readText())
        return now to (plays?.groupValues?.get(1)?.toInt() ?: 0)
    }

    @Test fun announcesAfterAFewSecondsAndCountsThePlayAtHalfTheSong() {
        // After 5 s the song should be listed as now playing, with no play counted yet.
        listen(Playing("s6", 80_000), enabled = true, seconds = 5)
        assertEquals(true to 0, server("s6"))
        // The 42 steps run two seconds past the 40 000 ms midpoint.
        listen(Playing("s7", 80_000), enabled = true, seconds = 42)   // half of 80 s
        assertEquals(true to 1, server("s7"))
    }

    @Test fun nothingIsReportedWhenReportPlaysIsOffOrForRadio() {
        // With reporting off, 45 s, which is past half the song, must leave no trace on the
        // server.
        listen(Playing("s9", 80_000), enabled = false, seconds = 45)
        assertEquals(false to 0, server("s9"))
        // An id with the radio: prefix must not be reported. The server is queried under the id
        // without its prefix.
        listen(Playing("radio:s8", 80_000), enabled = true, seconds = 45)
        assertEquals(false to 0, server("s8"))
    }
}

package app.lanlania.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.lanlania.data.Track
import app.lanlania.player.QuietHours
import app.lanlania.ui.theme.Space

// Root content: the library or detail screen, the now-playing views and the sheets
// stacked on top of them.
@Composable
fun LanlaniaRootContent(
    model: MainViewModel,
) {
        // Plain remember: these flags reset when the activity is recreated.
        var nowPlayingExpanded by remember { mutableStateOf(false) }
        var settingsOpen by remember { mutableStateOf(false) }
        var outputSheetOpen by remember { mutableStateOf(false) }
        var queueOpen by remember { mutableStateOf(false) }
        var lyricsOpen by remember { mutableStateOf(false) }
        var songTarget by remember { mutableStateOf<SongTarget?>(null) }
        var playlistPickerTracks by remember { mutableStateOf<List<Track>?>(null) }
        var collectionActions by remember { mutableStateOf<Pair<String, List<Track>>?>(null) }
        // Box draws its children in order, so each later sibling sits above the earlier ones; the
        // order below sets which sheet covers which.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (model.detail == null) {
                LibraryScreen(
                    model = model,
                    onOpenOutputs = { outputSheetOpen = true },
                    onOpenSettings = { settingsOpen = true }
                )
            } else {
                DetailScreen(model = model, detail = model.detail!!)
            }

            // Read once so the effect key, the player views and the notice inset all use the same
            // value in this pass.
            val nowPlaying = model.nowPlaying
            // Collapse the player views once playback goes away.
            LaunchedEffect(nowPlaying == null) {
                // The effect restarts only when nowPlaying switches between null and non-null, not
                // when one player replaces another.
                if (nowPlaying == null) {
                    nowPlayingExpanded = false
                    // Queue and lyrics are reset too; otherwise they would reappear at once the
                    // next time the player is expanded.
                    queueOpen = false
                    lyricsOpen = false
                }
            }
            nowPlaying?.let { player ->
                if (!nowPlayingExpanded) {
                    MiniPlayer(
                        model = model,
                        player = player,
                        onOpen = { nowPlayingExpanded = true },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
                if (nowPlayingExpanded) {
                    NowPlayingScreen(
                        model = model,
                        player = player,
                        onClose = { nowPlayingExpanded = false },
                        onOpenOutputs = { outputSheetOpen = true },
                        onOpenQueue = { queueOpen = true },
                        onOpenLyrics = { lyricsOpen = true },
                    )
                }
                // Lyrics and queue show only over the expanded player; if both are open, the queue
                // is drawn above the lyrics.
                if (nowPlayingExpanded && lyricsOpen) {
                    LyricsScreen(
                        model = model,
                        player = player,
                        onClose = { lyricsOpen = false },
                    )
                }
                if (nowPlayingExpanded && queueOpen) {
                    QueueScreen(model = model, onClose = { queueOpen = false })
                }
            }

            if (settingsOpen) {
                SettingsScreen(
                    model = model,
                    onClose = { settingsOpen = false },
                    onOpenOutputs = { outputSheetOpen = true }
                )
            }
            if (outputSheetOpen) {
                OutputSheet(model = model, onClose = { outputSheetOpen = false })
            }
            // The quiet hours dialog covers settings and the output sheet but sits below the
            // action sheets.
            if (QuietHours.blocked.collectAsState().value) {
                QuietHoursDialog(model)
            }
            // Add to playlist clears the song target in the same step, so only the picker stays on
            // screen.
            songTarget?.let { target ->
                SongActionsSheet(
                    model = model,
                    target = target,
                    onAddToPlaylist = {
                        playlistPickerTracks = listOf(target.track)
                        songTarget = null
                    },
                    onDismiss = { songTarget = null }
                )
            }
            collectionActions?.let { (title, tracks) ->
                CollectionActionsSheet(
                    model = model,
                    title = title,
                    tracks = tracks,
                    onAddToPlaylist = {
                        playlistPickerTracks = tracks
                        collectionActions = null
                    },
                    onDismiss = { collectionActions = null }
                )
            }
            playlistPickerTracks?.let { tracks ->
                PlaylistPickerSheet(
                    model = model,
                    tracks = tracks,
                    onDone = { playlistPickerTracks = null }
                )
            }
            // Drawn last so it stays above every sheet; its bottom padding depends on whether
            // playback is active.
            model.notice?.let { notice ->
                NoticePill(
                    text = notice,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomInset(nowPlaying != null) + Space.S2)
                        .clickable(
                            onClickLabel = "Hide this message",
                            onClick = model::dismissNotice
                        )
                )
            }
        }
}

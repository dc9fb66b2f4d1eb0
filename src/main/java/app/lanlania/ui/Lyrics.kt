/*
 * Shows the current track's lyrics on a full screen. Lyrics are fetched through the view model,
 * keyed by media id, and playback position is polled every 300 ms to find the current synced line,
 * which is highlighted and scrolled into view. The loading, none and found states each render
 * differently, and synced lines with a start time seek playback when tapped.
 */
package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import app.lanlania.R
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space
import kotlinx.coroutines.delay

/** Full-screen lyrics view. */
@Composable
fun LyricsScreen(vm: MainViewModel, playing: NowPlaying, onClose: () -> Unit) {
    val k = Kente.colors
    // The state object outlives a change of mediaId, so it is set back to Loading first; this
    // stops the previous song's lyrics from showing while the new fetch runs.
    val state = produceState<LyricsResult>(LyricsResult.Loading, playing.mediaId) {
        value = LyricsResult.Loading
        val lyrics = vm.lyricsFor(playing.mediaId, playing.artist, playing.title)
        // A null result from lyricsFor becomes None, which shows the no-lyrics message.
        value = if (lyrics != null) LyricsResult.Found(lyrics) else LyricsResult.None
    }.value

    val positionMs = remember { mutableLongStateOf(0L) }
    // The loop ends only when the coroutine is cancelled at delay, which happens when mediaId
    // changes or the screen leaves composition.
    LaunchedEffect(playing.mediaId) {
        while (true) {
            positionMs.longValue = vm.positionMs()
            delay(300)
        }
    }
    val listState = rememberLazyListState()
    val lyrics = (state as? LyricsResult.Found)?.lyrics
    // With start times 0, 5000 and 9000 and a position of 6000, the index is 1. Lines with no
    // start time count as Long.MAX_VALUE and never match. Before the first start time, or for
    // unsynced lyrics, the index is -1 and no line is highlighted.
    val activeIndex = if (lyrics?.synced == true) {
        lyrics.lines.indexOfLast { (it.startMs ?: Long.MAX_VALUE) <= positionMs.longValue }
    } else -1

    LaunchedEffect(activeIndex) {
        // Keyed on activeIndex, so it scrolls only when the active line changes, not on every
        // poll. The active line lands two items below the top, and an index of 0 or 1 scrolls to
        // item 0.
        if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0))
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(k.surface)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.s2, vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KenteIconButton(R.drawable.ic_chevron_left, "Back", onClose)
            Column(Modifier.padding(start = Space.s2)) {
                Text(playing.title, style = Kente.type.label, maxLines = 1)
                Text(playing.artist, style = Kente.type.caption, color = k.inkMuted, maxLines = 1)
            }
        }

        when (state) {
            LyricsResult.Loading -> RotatingMessage(FunMessages.lyrics, Modifier.padding(Space.s4))
            LyricsResult.None -> Text(
                "Your server has no lyrics for this song.",
                Modifier.padding(Space.s4),
                style = Kente.type.callout,
                color = k.inkMuted,
            )
            is LyricsResult.Found -> LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s4),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // Each line's index is compared with activeIndex to decide its highlight.
                itemsIndexed(state.lyrics.lines) { index, line ->
                    val active = index == activeIndex
                    // The active line uses title style in ink. In synced lyrics the other lines
                    // are muted, while unsynced lyrics show every line in ink.
                    Text(
                        line.text.ifBlank { " " },
                        Modifier
                            .fillMaxWidth()
                            .clip(Radius.sm)
                            .let { m ->
                                if (state.lyrics.synced && line.startMs != null)
                                    // Only synced lines that have a start time get a click
                                    // handler.
                                    m.clickable { vm.seekTo(line.startMs) }
                                else m
                            }
                            .padding(vertical = Space.s1),
                        style = if (active) Kente.type.title else Kente.type.body,
                        color = if (active) k.ink else if (state.lyrics.synced) k.inkMuted else k.ink,
                    )
                }
            }
        }
    }
}

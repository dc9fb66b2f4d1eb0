package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lanlania.data.Album
import app.lanlania.data.Artist
import app.lanlania.data.Playlist
import app.lanlania.data.Track
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

/** Fills the search result list: one headed, keyed section per non-empty result group. */
private fun searchResultsListLambda20(
    artists: List<Artist>,
    albums: List<Album>,
    playlists: List<Playlist>,
    songs: List<Track>,
    model: MainViewModel,
    query: String,
    actions: SheetActions,
    lazyColumn: LazyListScope,
) {
    // An empty group emits neither its header nor any items, so no section ever shows without
    // rows.
    if (artists.isNotEmpty()) {
        lazyColumn.item(key = "artists-header") { SectionHeader("Artists") }
        // The type prefix keeps keys distinct across sections when an artist, album, playlist or
        // song share an id. Compose rejects duplicate keys in one list, so two items with the same
        // id in one group would fail.
        lazyColumn.itemsIndexed(
            artists,
            key = { _, artist -> "artist-${artist.id}" },
        ) { index, _ ->
            searchArtistItem(artists, index, model)
        }
    }
    if (albums.isNotEmpty()) {
        lazyColumn.item(key = "albums-header") { SectionHeader("Albums") }
        lazyColumn.itemsIndexed(
            albums,
            key = { _, album -> "album-${album.id}" },
        ) { index, _ ->
            searchAlbumItem(albums, index, model)
        }
    }
    if (playlists.isNotEmpty()) {
        lazyColumn.item(key = "playlists-header") { SectionHeader("Playlists") }
        lazyColumn.itemsIndexed(
            playlists,
            key = { _, playlist -> "playlist-${playlist.id}" },
        ) { index, _ ->
            searchPlaylistItem(playlists, index, model)
        }
    }
    if (songs.isNotEmpty()) {
        lazyColumn.item(key = "songs-header") { SectionHeader("Songs") }
        lazyColumn.itemsIndexed(
            songs,
            key = { _, track -> "song-${track.id}" },
        ) { index, _ ->
            searchSongItem(songs, index, model, query, actions)
        }
    }
}

@Composable
fun SectionHeader(text: String) {
    Text(
        text = text,
        style = Kente.type.title,
        modifier = Modifier.padding(start = Space.s4, end = Space.s4, top = Space.s4, bottom = Space.s2),
    )
}

/** A 52dp cover, a title and a subtitle line and an optional trailing caption; tap to act, long-press with haptics. */
@Composable
fun ResultRow(
    coverUrl: String?,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: String? = null,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    round: Boolean = false,
) {
    val k = Kente.colors
    val haptics = LocalHapticFeedback.current
    // Null onLongClick gives null here, so combinedClickable gets no long-press handler. Keying
    // remember on haptics and the callback keeps the same wrapper lambda across recompositions
    // until either changes.
    val longClick = onLongClick?.let { long ->
        remember(haptics, long) {
            {
                // Haptic feedback fires before the caller's action runs.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                long()
            }
        }
    }
    // The outer padding sits before clip and background, so the highlight and ripple are inset and
    // rounded. The inner padding falls inside the clickable area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s2)
            .clip(Radius.sm)
            .background(if (selected) k.accentSoft else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = longClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(coverUrl, Modifier.size(52.dp), shape = if (round) CircleShape else Radius.sm)
        // weight(1f) gives the text column only the width left after the cover and trailing
        // caption, so long titles ellipsize instead of pushing the caption off.
        Column(Modifier
            .weight(1f)
            .padding(horizontal = Space.s4)) {
            Text(title, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = Kente.type.callout, color = k.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing?.let { Text(it, style = Kente.type.caption, color = k.inkMuted) }
    }
}

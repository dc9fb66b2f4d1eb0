/*
 * Builds the bottom sheets and dialogs for acting on one song or on a group of songs, all backed
 * by a MainViewModel that holds the favorites, queue and playlist state. A song or collection
 * sheet runs its action on the view model and then calls its dismiss callback, except "Add to
 * playlist", which hands control to the caller so it can open the picker sheet. The picker loads
 * playlists, lists only the editable ones, and can open a name dialog to create a new playlist
 * from the same tracks. ActionRow is the shared tappable row, and the dialogs and pill reuse the
 * same theme tokens.
 */
package app.lanlania.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.lanlania.R
import app.lanlania.data.Playlist
import app.lanlania.data.Track
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.KenteTextField
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

/** Sheet callbacks provided from above; the default does nothing. */
val LocalSheetActions = staticCompositionLocalOf { SheetActions({}, {}) { _, _ -> } }

/** The bottom sheet for one song — favorites, play next, queue, playlists, and remove-from-list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongActionsSheet(
    vm: MainViewModel,
    target: SongTarget,
    onAddToPlaylist: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    // Read on each composition, so the heart icon, label and tint follow whatever the starred set
    // holds at that moment.
    val liked = target.track.id in vm.starredSongs
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open stop, and
    // all three sheets use this same setup.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.s4)
                .padding(bottom = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            Text(
                target.track.title, style = Kente.type.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // A blank artist, whether empty or only whitespace, drops the second line completely
            // rather than leaving an empty gap.
            if (target.track.artist.isNotBlank()) {
                Text(
                    target.track.artist,
                    style = Kente.type.callout,
                    color = colors.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This adds at least s2 of extra space, on top of the s1 gap that spacedBy already
            // puts between children.
            Spacer(Modifier.heightIn(min = Space.s2))
            // Example: when liked is true, the row shows the filled heart, reads "Remove from
            // favorites" and takes the accent tint; tapping it toggles the star and closes the
            // sheet.
            ActionRow(
                if (liked) R.drawable.ic_heart_filled else R.drawable.ic_heart,
                if (liked) "Remove from favorites" else "Add to favorites",
                tint = if (liked) colors.accentInk else colors.ink,
            ) { vm.toggleSongStar(target.track.id); onDismiss() }
            // playNext and addToQueue take lists, so the single track is wrapped with listOf.
            ActionRow(R.drawable.ic_skip_forward_filled, "Play next") {
                vm.playNext(listOf(target.track)); onDismiss()
            }
            ActionRow(R.drawable.ic_layout_list, "Add to queue") {
                vm.addToQueue(listOf(target.track)); onDismiss()
            }
            // This is the only action here that does not call onDismiss, because the caller
            // decides what opens next and whether this sheet closes.
            ActionRow(R.drawable.ic_plus, "Add to playlist") { onAddToPlaylist() }
            // Copying into a local lets the null check smart-cast it. The row appears only when
            // the song has both a playlist and an index and that playlist is not readonly.
            val removable = target.playlist
            if (removable != null && target.indexInPlaylist != null && !removable.readonly) {
                ActionRow(R.drawable.ic_x, "Remove from this playlist") {
                    vm.removeFromPlaylist(removable, target.indexInPlaylist)
                    onDismiss()
                }
            }
        }
    }
}

/** The bottom sheet for a collection of tracks — play next, queue, add to playlist. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionActionsSheet(
    vm: MainViewModel,
    title: String,
    tracks: List<Track>,
    onAddToPlaylist: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.s4)
                .padding(bottom = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            Text(title, style = Kente.type.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Pluralises by exact count, so 1 gives "1 song" while 0 and 3 give "0 songs" and "3
            // songs".
            Text(
                "${tracks.size} song${if (tracks.size == 1) "" else "s"}",
                style = Kente.type.callout,
                color = colors.inkMuted,
            )
            Spacer(Modifier.heightIn(min = Space.s2))
            // With an empty list the rows still show, but ActionRow dims them and ignores taps, so
            // no action runs on zero tracks.
            val hasTracks = tracks.isNotEmpty()
            ActionRow(R.drawable.ic_skip_forward_filled, "Play next", enabled = hasTracks) {
                vm.playNext(tracks); onDismiss()
            }
            ActionRow(R.drawable.ic_layout_list, "Add to queue", enabled = hasTracks) {
                vm.addToQueue(tracks); onDismiss()
            }
            ActionRow(R.drawable.ic_plus, "Add to playlist", enabled = hasTracks) {
                onAddToPlaylist()
            }
        }
    }
}

/**
 * Picks the playlist to add [tracks] to — listing only playlists we can write to — and offers to
 * create a new one from the songs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistPickerSheet(
    vm: MainViewModel,
    tracks: List<Track>,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    // Saved state, so an open name dialog survives configuration changes.
    var promptNew by rememberSaveable { mutableStateOf(false) }
    // Runs once when the picker enters composition, and until loading finishes the list shows
    // whatever the view model already holds.
    LaunchedEffect(Unit) { vm.loadPlaylists() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) },
    ) {
        // verticalScroll comes before the padding so that a long playlist list scrolls inside the
        // sheet while the side and bottom padding scroll with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4)
                .padding(bottom = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            Text("Add to playlist", style = Kente.type.title, modifier = Modifier.padding(bottom = Space.s2))
            ActionRow(R.drawable.ic_plus, "New playlist", tint = colors.accentInk) { promptNew = true }
            // Picking a playlist adds all of the tracks to it and then closes the picker.
            for (playlist in vm.editablePlaylists) {
                PlaylistChoice(playlist) { vm.addToPlaylist(playlist, tracks); onDismiss() }
            }
            // The note appears only when at least one readonly playlist exists, to explain why it
            // is missing from the list above.
            if (vm.playlists.any { it.readonly }) {
                Text(
                    "Playlists imported from files can't be changed, so they aren't listed.",
                    style = Kente.type.caption,
                    color = colors.inkMuted,
                    modifier = Modifier.padding(top = Space.s2),
                )
            }
        }
    }

    // The dialog is composed beside the sheet, not inside it. Cancel only clears promptNew, so the
    // picker stays open. Create passes the name and tracks on, clears the flag and closes the
    // picker.
    if (promptNew) {
        NameDialog(
            title = "New playlist",
            initial = "",
            confirmLabel = "Create",
            onConfirm = { name -> vm.createPlaylist(name, tracks); promptNew = false; onDismiss() },
            onDismiss = { promptNew = false },
        )
    }
}

/** One tappable action in a sheet. Pass [tint] to pop the icon and label in a colour. */
@Composable
fun ActionRow(
    @DrawableRes icon: Int,
    label: String,
    tint: Color = Kente.colors.ink,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clip comes before clickable so the ripple keeps to the rounded
    // shape, alpha 0.4 dims a disabled row, and clickable with enabled false ignores taps. The
    // 48dp minimum keeps the touch target usable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Radius.sm)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the label text next to the icon already
        // describes the action.
        KenteIcon(icon, Modifier, tint)
        Spacer(Modifier.width(Space.s4))
        Text(label, style = Kente.type.body, color = tint)
    }
}

/**
 * A playlist row showing the name and song count, where the whole row is the tap target.
 */
@Composable
private fun PlaylistChoice(playlist: Playlist, onClick: () -> Unit) {
    val colors = Kente.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(Radius.sm)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s2, vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the remaining width, so a long name is cut to one line
        // with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(playlist.name, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This uses the same plural rule as the collection sheet, for example 1 gives "1 song"
            // and 12 gives "12 songs".
            Text(
                "${playlist.songCount} song${if (playlist.songCount == 1) "" else "s"}",
                style = Kente.type.caption,
                color = colors.inkMuted,
            )
        }
    }
}

/** A dialog asking for a name; [onConfirm] gets the entered name. */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    // initial is read only on the first composition, so later changes to it do not reset text the
    // user has already typed.
    var name by rememberSaveable { mutableStateOf(initial) }
    // Neither button closes the dialog by itself, so the caller must stop showing it from
    // onConfirm or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Kente.type.title) },
        text = { KenteTextField(name, { name = it }, "Name", modifier = Modifier.fillMaxWidth()) },
        confirmButton = {
            KenteTextButton(confirmLabel, { onConfirm(name) }, enabled = name.isNotBlank())
        },
        dismissButton = { KenteTextButton("Cancel", onDismiss) },
        shape = Radius.lg,
        containerColor = colors.surfaceRaised,
    )
}

/** A two-button confirmation dialog. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    // Cancel and a tap outside both call onDismiss, but confirming only calls onConfirm, so the
    // caller must hide the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Kente.type.title) },
        text = { Text(message, style = Kente.type.body, color = colors.inkMuted) },
        confirmButton = { KenteTextButton(confirmLabel, onConfirm) },
        dismissButton = { KenteTextButton("Cancel", onDismiss) },
        shape = Radius.lg,
        containerColor = colors.surfaceRaised,
    )
}

/** A short confirmation pill with a check mark. */
@Composable
fun NoticePill(text: String, modifier: Modifier = Modifier) {
    val colors = Kente.colors
    // The caller's modifier is applied first, so its placement happens before the clip, and the
    // border uses the same pill shape as the clip so their edges line up.
    Row(
        modifier = modifier
            .clip(Radius.pill)
            .background(colors.surfaceRaised)
            .border(1.dp, colors.line, Radius.pill)
            .padding(horizontal = Space.s4, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon is fixed at 20dp, and the label is kept to a single line with an ellipsis
        // so the pill never grows taller.
        KenteIcon(R.drawable.ic_check, Modifier, colors.accentInk, size = 20.dp)
        Spacer(Modifier.width(Space.s2))
        Text(text, style = Kente.type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Shows a bottom sheet that starts or stops a radio mode, which hops between artists, and lists
 * the hand-made links from the current song's artist, plus a second sheet for picking a new link
 * target. FuzzySheet collects state flows from FuzzyRadio and FuzzyLinks, so the sheet redraws
 * whenever the radio state, its trail or the link set changes. Starting, stopping, removing and
 * adding all call those objects directly. The picker sheet only reports the chosen artist through
 * onPick and leaves storing the link to its caller.
 */
package app.lanlania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.lanlania.R
import app.lanlania.player.ArtistRef
import app.lanlania.player.FuzzyLinks
import app.lanlania.player.FuzzyRadio
import app.lanlania.player.PlaybackManager
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteButton
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.KenteSearchField
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FuzzySheet(
    vm: MainViewModel,
    playing: NowPlaying,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    // Collecting these flows as state makes changes made anywhere, such as the radio stopping
    // itself, recompose this sheet.
    val active by FuzzyRadio.active.collectAsState()
    val trail by FuzzyRadio.trail.collectAsState()
    val links by FuzzyLinks.links.collectAsState()

    // The artist of the current song, looked up from the track by its media id.
    val track = remember(playing.mediaId) { PlaybackManager.track(playing.mediaId) }
    // When no track is found for the media id, here is null, and the whole links section and the
    // picker are left out.
    val here = track?.let { ArtistRef(it.artistId, it.artist) }

    // Saveable, so an open picker stays open across configuration changes such as rotation.
    var addOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on links so every add or remove, which emits a new links value, recomputes this list,
    // and keyed on here so a song change shows the new artist's links; with no artist it is empty.
    val linked = remember(links, here) {
        here?.let { FuzzyLinks.linkedTo(it) } ?: emptyList()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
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
                .padding(bottom = Space.s4)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Text("🔗 Fuzzy radio", style = Kente.type.title)
            Text(
                "Plays a few songs, then hops to an artist who sounds similar or one " +
                    "you linked by hand, and keeps going.",
                style = Kente.type.caption,
                color = colors.inkMuted,
            )

            // Exactly one of the two buttons is shown, chosen by the active flow.
            if (active) {
                KenteButton(
                    text = "Stop fuzzy radio",
                    onClick = FuzzyRadio::stop,
                    icon = R.drawable.ic_x,
                )
            } else {
                // Disabled when no track was found; the null check inside onClick keeps a null
                // track from ever reaching start.
                KenteButton(
                    text = "Start from this song",
                    onClick = { track?.let(FuzzyRadio::start) },
                    enabled = track != null,
                    icon = R.drawable.ic_play_filled,
                )
            }

            // Hidden while the trail is empty; otherwise entries are joined by arrows, so a trail
            // of A, B and C reads "A  →  B  →  C".
            if (trail.isNotEmpty()) {
                Text(
                    "Trail",
                    style = Kente.type.label,
                    color = colors.inkMuted,
                    modifier = Modifier.padding(top = Space.s2),
                )
                Text(
                    trail.joinToString("  →  "),
                    style = Kente.type.callout,
                )
            }

            if (here != null) {
                Text(
                    "Linked to ${here.name}",
                    style = Kente.type.label,
                    color = colors.inkMuted,
                    modifier = Modifier.padding(top = Space.s2),
                )

                // Shown only when a current artist exists but has no links.
                if (linked.isEmpty()) {
                    Text(
                        "No links yet.",
                        style = Kente.type.caption,
                        color = colors.inkMuted,
                    )
                }

                // Each row removes the link from the current artist to that target; the name's
                // weight of 1 fills the spare width and keeps the button at the row's end.
                for (target in linked) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            target.name,
                            style = Kente.type.body,
                            modifier = Modifier.weight(1f),
                        )
                        KenteIconButton(
                            icon = R.drawable.ic_x,
                            description = "Remove the link to ${target.name}",
                            onClick = { FuzzyLinks.remove(here, target) },
                        )
                    }
                }

                KenteTextButton(
                    text = "Link ${here.name} to another artist…",
                    onClick = { addOpen = true },
                )
            }
        }
    }

    // Drawn outside the main sheet, so the picker opens as its own sheet on top of it; a pick adds
    // the link and closes the picker, while a dismiss closes it without adding anything.
    if (addOpen && here != null) {
        ArtistPickerSheet(
            model = vm,
            from = here,
            onPick = {
                FuzzyLinks.add(here, it)
                addOpen = false
            },
            onDismiss = { addOpen = false },
        )
    }
}

/**
 * A search-and-pick list over the artist catalog, leaving out the artist
 * the link starts from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ArtistPickerSheet(
    model: MainViewModel,
    from: ArtistRef,
    onPick: (ArtistRef) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Kente.colors
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so this runs once each time the picker enters composition.
    LaunchedEffect(Unit) { model.loadArtistsIfNeeded() }

    // Recomputed when the artists value or the query changes. The query is trimmed, so a blank
    // query matches every artist other than the starting one, and " kad " matches "Kadero"
    // regardless of case.
    val matches = remember(model.artists, query) {
        val needle = query.trim()
        model.artists
            .asSequence()
            .filter { it.id != from.id }
            .filter { needle.isEmpty() || it.name.contains(needle, ignoreCase = true) }
            // Show at most 60 matches.
            .take(60)
            .toList()
    }

    // skipPartiallyExpanded opens the sheet straight to full height, which suits the column below
    // that takes 85% of the available height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = Radius.sheet,
        containerColor = colors.surfaceRaised,
        contentColor = colors.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.lineStrong) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(horizontal = Space.s4),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Link ${from.name} to…", style = Kente.type.title)
            KenteSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Search your artists",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Space.s2),
            )
            LazyColumn(
                contentPadding = PaddingValues(bottom = Space.s4),
            ) {
                // Artist ids serve as item keys, so rows keep their identity as the filter
                // changes; the keys must be unique within matches. No row is ever marked selected,
                // and a tap wraps the artist in an ArtistRef and passes it to onPick.
                items(matches, key = { it.id }) { artist ->
                    ChoiceRow(
                        label = artist.name,
                        selected = false,
                        onClick = { onPick(ArtistRef(artist.id, artist.name)) },
                    )
                }
            }
        }
    }
}

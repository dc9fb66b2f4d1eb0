/*
 * Draws the library, the detail pages, the settings and the sleep sheet, all from one
 * MainViewModel: screens read its fields and call its methods for every action. In the library,
 * libraryItems turns the chosen section into LibraryItem entries that carry their own tap lambdas,
 * and ItemList lays them out in a lazy grid through ItemCell. DetailScreen switches on the Detail
 * subtype to fill one LazyColumn. SettingsScreen keeps the open Choice in local state; a
 * SettingRow tap sets it, and ChoiceSheet shows that setting's options and clears it again. The
 * equalizer, reader, room speaker and sleep timer are driven through their own objects, and their
 * state is collected here.
 */
package app.lanlania.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.ui.platform.LocalContext
import app.lanlania.data.VpnGuard
import app.lanlania.player.RoomSpeakerService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Radius
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.lanlania.R
import app.lanlania.data.Album
import app.lanlania.data.FolderNode
import app.lanlania.data.RadioGenres
import app.lanlania.data.RadioStation
import app.lanlania.data.WORLDWIDE
import app.lanlania.data.countryName
import java.util.Locale
import app.lanlania.data.JwCategory
import app.lanlania.data.JwLanguages
import app.lanlania.data.JwReading
import app.lanlania.data.jwLanguage
import app.lanlania.player.EqPreset
import app.lanlania.player.EqState
import app.lanlania.player.EqualizerFx
import app.lanlania.player.Reader
import app.lanlania.player.ReaderState
import app.lanlania.player.SleepTimer
import app.lanlania.player.formatMinutes
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.KenteSearchField
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.KenteTextField
import app.lanlania.ui.theme.Space

/** The library: section tabs, the search field, and the chosen section's items. */
@Composable
fun LibraryScreen(model: MainViewModel, onOpenOutputs: () -> Unit, onOpenSettings: () -> Unit) {
    // Top to bottom: the search row, the error note, then either the search results or the tabs,
    // the layout row and the item grid.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.s2), verticalAlignment = Alignment.CenterVertically) {
            KenteSearchField(model.query, model::search, "Search your music", Modifier.weight(1f))
            KenteIconButton(R.drawable.ic_cast, "Outputs", onOpenOutputs)
            KenteIconButton(R.drawable.ic_globe, "Settings", onOpenSettings)
        }
        ErrorNote(model.error, Modifier.padding(horizontal = Space.s2), onClose = model::dismissError)
        // A non-blank query replaces the whole library view. The Radio section lists matching
        // stations and every other section shows SearchResultsList. return@Column stops the tabs
        // and the grid from also being drawn underneath.
        if (model.query.isNotBlank()) {
            if (model.section == Section.Radio) {
                // A null result list becomes empty, so nothing is drawn until results exist.
                val found = model.radioResults.orEmpty()
                LazyColumn {
                    items(found.size, key = RadioSearchItemKey(RadioStation::id, found), itemContent = RadioSearchStationRow(found, model))
                }
            } else SearchResultsList(model)
            return@Column
        }
        // Only sections with tab set get a tab, and tapping one hands it to selectSection.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Space.s2)) {
            Section.entries.filter { it.tab }.forEach { s ->
                ChoiceRow(s.label, s == model.section) { model.selectSection(s) }
            }
        }
        // The current section offers its own layouts; the chosen one is tinted with the accent and
        // the rest are muted.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Space.s2), verticalAlignment = Alignment.CenterVertically) {
            model.section.layouts.forEach { l ->
                KenteIconButton(l.icon, l.label, { model.chooseLayout(l) }, tint = if (l == model.layout) Kente.colors.accent else Kente.colors.inkMuted)
            }
            // The albums and artists offer their sort orders beside the layouts.
            if (model.section == Section.Albums) AlbumSort.entries.forEach { s -> ChoiceRow(s.label, s == model.albumSort) { model.chooseAlbumSort(s) } }
            if (model.section == Section.Artists) ArtistSort.entries.forEach { s -> ChoiceRow(s.label, s == model.artistSort) { model.chooseArtistSort(s) } }
        }
        // Local UI state: the Country entry in the radio list sets it and dismissing the sheet
        // clears it. remember keeps it across recompositions but not across a configuration
        // change.
        var countries by remember { mutableStateOf(false) }
        // hasPlayer only changes the bottom padding of the grid, depending on whether something is
        // playing.
        ItemList(libraryItems(model) { countries = true }, model.layout, model.nowPlaying != null)
        if (countries) CountrySheet(model) { countries = false }
    }
}

/** Where the radio's genres come from: a country, or the whole world. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountrySheet(model: MainViewModel, onDismiss: () -> Unit) {
    // WORLDWIDE comes first, then every ISO country code paired with its countryName and sorted by
    // that name. remember has no keys, so the list is built once each time the sheet enters
    // composition.
    val countries = remember {
        listOf(WORLDWIDE to countryName(WORLDWIDE)) + Locale.getISOCountries().map { it to countryName(it) }.sortedBy { it.second }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Kente.colors.surfaceRaised) {
        // The row lambda is rebuilt only when the list, the model or the dismiss callback changes.
        // row(this, i) passes the item scope and the index.
        val row = remember(countries, model, onDismiss) { CountrySheetItemContent(countries, model, onDismiss) }
        // There are no keys, so positions identify rows; the list does not change while the sheet
        // is open.
        LazyColumn { items(countries.size) { i -> row(this, i) } }
    }
}

/** The items of the chosen section, each with what a tap does. */
private fun libraryItems(model: MainViewModel, onCountry: () -> Unit): List<LibraryItem> = when (model.section) {
    // Every key carries a kind prefix because the grid needs keys unique across the whole list. In
    // Favorites, an album and a song that both have id 7 become album-7 and song-7.
    Section.Albums -> model.albums.map { albumItem(model, it) }
    // Artists are sorted here. The Albums sort puts the largest albumCount first, so counts 3, 12,
    // 7 become 12, 7, 3. Any other sort compares lowercased names, and sortedWith is stable, so
    // "abba" and "ABBA" keep their incoming order.
    Section.Artists -> model.artists.sortedWith(
        if (model.artistSort == ArtistSort.Albums) compareByDescending { it.albumCount } else compareBy { it.name.lowercase() }
    ).map { a ->
        LibraryItem("artist-${a.id}", a.name, a.summary, model.coverUrl(a.coverArt, 200), round = true) { model.open(Detail.ArtistPage(a)) }
    }
    // The subtitle drops the plural only for exactly one: 1 gives "1 album", 0 gives "0 albums".
    Section.Genres -> model.genres.map { g ->
        LibraryItem("genre-${g.value}", g.value, "${g.albumCount} album${if (g.albumCount == 1) "" else "s"}", null) { model.open(Detail.GenrePage(g)) }
    }
    // Null folders or a null root yield an empty list. Only the root's sorted child folders are
    // listed here.
    Section.Folders -> model.folders?.root?.sortedFolders().orEmpty().map { f ->
        LibraryItem("folder-${f.path}", f.name, "Folder", null, onClick = FolderOpenAction(model, f))
    }
    Section.Mixes -> model.mixes.map { m ->
        LibraryItem("mix-${m.id}", m.title, m.description, null) { model.open(Detail.MixPage(m.id)) }
    }
    Section.Playlists -> model.playlists.map { p ->
        LibraryItem("playlist-${p.id}", p.name, "${p.songCount} song${if (p.songCount == 1) "" else "s"}", model.coverUrl(p.coverArt, 200), onClick = OpenPlaylistAction(model, p))
    }
    // Albums come before songs. The index i counts songs only, so the first song passes 0 to
    // playFavoriteSong however many albums precede it.
    Section.Favorites -> model.favorites?.let { f ->
        f.albums.map { albumItem(model, it) } + f.songs.mapIndexed { i, t ->
            LibraryItem("song-${t.id}", t.title, t.artist, model.coverUrl(t.coverArt, 200)) { model.playFavoriteSong(i) }
        }
    }.orEmpty()
    // Radio and RadioStations share one list: Country, Your stations, one entry per genre, then
    // stations. Favorites go first and distinctBy keeps the first copy of each id, so a starred
    // station that also appears in model.stations shows once, in its favorites position.
    Section.Radio, Section.RadioStations -> listOf(
        LibraryItem("radio-country", "Country", countryName(model.radioCountry), null, onClick = onCountry),
        LibraryItem("radio-mine", "Your stations", "${model.favoriteStations.size} station${if (model.favoriteStations.size == 1) "" else "s"}", null) { model.open(Detail.MyStationsPage) },
    ) + RadioGenres.map { g -> LibraryItem("radio-genre-${g.name}", g.name, "Radio", null) { model.open(Detail.RadioGenrePage(g)) } } +
        (model.favoriteStations + model.stations).distinctBy { it.id }.map { st ->
        LibraryItem("station-${st.id}", st.name, st.details, st.artworkUrl, favorite = model.isFavoriteStation(st.id)) { model.playStation(st) }
    }
    // Readings come first, then categories, each title prefixed with its emoji.
    Section.JwOrg -> JwReading.entries.map { r ->
        LibraryItem("read-${r.name}", "${r.emoji} ${r.title}", "Reading", null) { model.openReading(r) }
    } + JwCategory.entries.map { c ->
        LibraryItem("jw-${c.key}", "${c.emoji} ${c.title}", c.hint, null) { model.open(Detail.JwPage(c)) }
    }
}

/**
 * Shared by the Albums and Favorites sections and by the artist and genre pages; covers are
 * requested at size 200.
 */
private fun albumItem(model: MainViewModel, a: Album) =
    LibraryItem("album-${a.id}", a.name, a.artist, model.coverUrl(a.coverArt, 200), onClick = OpenAlbumAction(model, a))

@Composable
private fun ItemList(items: List<LibraryItem>, layout: Layout, hasPlayer: Boolean) {
    // Remembered on items and layout, so the grid receives the same item lambda until either of
    // them changes.
    val cell = remember(items, layout) { ItemGridCell(items, layout) }
    // The Grid layout fits as many columns of at least 150dp as the width allows; for example,
    // about 360dp of width gives two. Other layouts use one column, so lists also run through this
    // grid. The bottom padding leaves extra room below the last item, depending on whether a
    // player is showing.
    LazyVerticalGrid(
        columns = if (layout == Layout.Grid) GridCells.Adaptive(150.dp) else GridCells.Fixed(1),
        contentPadding = PaddingValues(start = Space.s2, end = Space.s2, bottom = bottomInset(hasPlayer) + Space.s4),
    ) {
        items(
            items.size,
            key = { i -> items[i].key },
            contentType = ItemGridContentType(ItemGridNoContentType, items),
        ) { i -> cell(this, i) }
    }
}

/** One library entry in the chosen layout: a tile in the grid, a row otherwise. */
@Composable
fun ItemCell(item: LibraryItem, layout: Layout) {
    // A tile is a square cover as wide as its cell, circular when item.round is set, with the
    // title and subtitle cut to one line each.
    if (layout == Layout.Grid) {
        Column(Modifier.clickable(onClick = item.onClick).padding(Space.s2)) {
            Cover(item.coverUrl, Modifier.fillMaxWidth().aspectRatio(1f), if (item.round) CircleShape else Radius.md)
            Text(item.title, style = Kente.type.callout, maxLines = 1)
            Text(item.subtitle, style = Kente.type.caption, color = Kente.colors.inkMuted, maxLines = 1)
        }
    } else {
        // Compact passes no cover, while the other row layouts keep it.
        ResultRow(
            coverUrl = if (layout == Layout.Compact) null else item.coverUrl,
            title = item.title,
            subtitle = item.subtitle,
            onClick = item.onClick,
            trailing = item.trailing,
            round = item.round,
        )
    }
}

/** A selectable text row, marked when chosen. */
@Composable
fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by color and text style, not by a mark.
    Text(
        label,
        color = if (selected) Kente.colors.accent else Kente.colors.ink,
        style = if (selected) Kente.type.callout else Kente.type.body,
        modifier = Modifier.clickable(onClick = onClick).padding(Space.s2),
    )
}

/** A radio station with play and star. */
@Composable
fun StationRow(station: RadioStation, favorite: Boolean, onPlay: () -> Unit, onToggleFavorite: () -> Unit) {
    // The result row takes the remaining width through weight, so the heart button keeps its own
    // size.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            ResultRow(station.artworkUrl, station.name, station.details, onPlay)
        }
        KenteIconButton(
            if (favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart,
            if (favorite) "Remove from your stations" else "Add to your stations",
            onToggleFavorite,
        )
    }
}

/** A folder in the folder list. */
@Composable
fun FolderRow(node: FolderNode, onClick: () -> Unit) {
    // The count is taken from allSongs() at every composition.
    ResultRow(null, node.name, "${node.allSongs().size} songs", onClick)
}

/** Opens a folder when tapped. */
typealias FolderTap = FolderOpenAction

/** An album, artist, playlist, genre, folder or mix page. */
@Composable
fun DetailScreen(model: MainViewModel, detail: Detail) {
    // The sheet actions come from the composition local, not from the model.
    val sheets = LocalSheetActions.current
    // Null when nothing plays; each row compares it with its track id to mark the playing one.
    val playingId = model.nowPlaying?.mediaId
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // The controls get the current value, while the paragraph content is handed the State object
    // itself.
    val readerState = Reader.state.collectAsState()
    val colors = Kente.colors
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KenteIconButton(R.drawable.ic_chevron_left, "Back", model::back)
            Text(title(model, detail), style = Kente.type.title, modifier = Modifier.weight(1f))
            // A mix page takes its songs from the matching mix, and every other page uses
            // model.tracks. A missing mix gives an empty list, which hides the actions button.
            val songs = if (detail is Detail.MixPage) model.mixes.firstOrNull { it.id == detail.mixId }?.songs.orEmpty() else model.tracks
            if (songs.isNotEmpty()) {
                KenteIconButton(R.drawable.ic_plus, "Actions for these songs", { sheets.collectionActions(title(model, detail), songs) })
            }
            // Rename and Delete appear only for playlists that are not readonly.
            if (detail is Detail.PlaylistPage && !detail.playlist.readonly) {
                KenteTextButton("Rename", { renaming = true })
                KenteTextButton("Delete", { deleting = true })
            }
        }
        ErrorNote(model.error, Modifier.padding(horizontal = Space.s2), onClose = model::dismissError)
        LazyColumn(contentPadding = PaddingValues(bottom = bottomInset(model.nowPlaying != null) + Space.s4)) {
            // Playlist rows are keyed by index and id, so the same song placed twice gets distinct
            // keys such as 0-abc and 4-abc. The remaining pages fall to the last branch, which
            // numbers a track by its own track field when that is positive and otherwise by its
            // position plus one.
            when (detail) {
                is Detail.PlaylistPage -> trackListItems(model.tracks, { i, t -> "$i-${t.id}" }, false, playingId.orEmpty(), model, sheets, detail.playlist)
                is Detail.ArtistPage -> {
                    // The bio shows only when present, and the Top songs header only when there
                    // are top songs. The Albums header always shows. A top song tap plays the
                    // whole top list from that index.
                    model.artistBio?.let { bio -> item { Text(bio, style = Kente.type.body, modifier = Modifier.padding(Space.s4)) } }
                    if (model.artistTop.isNotEmpty()) item { SectionHeader("Top songs") }
                    itemsIndexed(model.artistTop) { i, t -> TrackRow(t, i + 1, t.id == playingId, { model.playSongs(model.artistTop, i) }) }
                    item { SectionHeader("Albums") }
                    items(model.detailAlbums) { ItemCell(albumItem(model, it), Layout.List) }
                }
                is Detail.GenrePage -> items(model.detailAlbums) { ItemCell(albumItem(model, it), Layout.List) }
                is Detail.RadioGenrePage, Detail.MyStationsPage -> {
                    // A genre page lists genreStations and Your stations lists the favorites; both
                    // are keyed by station id.
                    val stations = if (detail is Detail.RadioGenrePage) model.genreStations else model.favoriteStations
                    items(stations, key = { it.id }) { st ->
                        StationRow(st, model.isFavoriteStation(st.id), { model.playStation(st) }, { model.toggleStationFavorite(st) })
                    }
                }
                is Detail.FolderPage -> {
                    // If the path no longer resolves, the page stays empty, play button included.
                    val node = model.folders?.find(detail.path)
                    if (node != null) {
                        item { KenteTextButton("Play this folder", { model.playFolder(node) }) }
                        items(node.sortedFolders()) { f -> FolderRow(f, FolderTap(model, f)) }
                        val songs = node.sortedSongs()
                        // The tap plays the same sorted list that is displayed, so the queue order
                        // matches the screen.
                        itemsIndexed(songs) { i, t -> TrackRow(t, i + 1, t.id == playingId, { model.playSongs(songs, i) }) }
                    }
                }
                Detail.ReadPage -> {
                    // With no reading, the list is empty and only the controls show.
                    val text = model.reading?.text.orEmpty()
                    item { ReadControls(model, readerState.value) }
                    // Keys join index and paragraph text, so two identical paragraphs still get
                    // different keys.
                    items(text.size, ReadPageItemKey({ i, p -> "$i-$p" }, text), ReadPageNoContentType(text),
                        ReadPageParagraph(text, colors, readerState))
                }
                is Detail.MixPage -> {
                    val songs = model.mixes.firstOrNull { it.id == detail.mixId }?.songs.orEmpty()
                    itemsIndexed(songs) { i, t -> TrackRow(t, i + 1, t.id == playingId, { model.playSongs(songs, i) }) }
                }
                else -> itemsIndexed(model.tracks) { i, t ->
                    TrackRow(t, t.track.takeIf { it > 0 } ?: (i + 1), t.id == playingId, { model.playTrack(i) },
                        { sheets.songActions(SongTarget(t)) })
                }
            }
        }
    }
    // The dialogs sit outside the column and show over the page; both flags reset once the action
    // is taken or cancelled.
    if (detail is Detail.PlaylistPage && renaming) {
        NameDialog("Rename playlist", detail.playlist.name, "Rename",
            { name -> model.renamePlaylist(detail.playlist, name); renaming = false }, { renaming = false })
    }
    if (detail is Detail.PlaylistPage && deleting) {
        ConfirmDialog("Delete ${detail.playlist.name}?", "The playlist goes away on your server too.", "Delete",
            { model.deletePlaylist(detail.playlist); deleting = false }, { deleting = false })
    }
}

/** Read aloud, pause or resume, and stop, for the reading on the reading page. */
@Composable
private fun ReadControls(model: MainViewModel, state: ReaderState) {
    // A reading that was read to its end starts again through the reader, and with it its notification.
    val mine = state.paragraphs == model.reading?.text && state.index < state.paragraphs.size
    Row(Modifier.padding(horizontal = Space.s2)) {
        // The reader's state counts as this page's only when its paragraphs equal this reading's
        // text and its index is still inside them. With 5 paragraphs, index 5 means finished, so
        // Read aloud shows again.
        when {
            // Pause shows while speaking and Resume otherwise; Stop shows only while the reading
            // counts as this page's.
            mine && state.speaking -> KenteTextButton("Pause", Reader::pause)
            mine -> KenteTextButton("Resume", Reader::resume)
            else -> KenteTextButton("Read aloud", model::readAloud)
        }
        if (mine) KenteTextButton("Stop", Reader::stop)
    }
    // The reader's note shows whether or not the reading is this page's.
    state.note?.let { Text(it, style = Kente.type.caption, color = Kente.colors.inkMuted, modifier = Modifier.padding(horizontal = Space.s4)) }
}

/**
 * A folder title is the last path segment, so "Rock/Live" gives "Live", and an empty segment gives
 * "Folders". A mix that is not found gives an empty title.
 */
private fun title(model: MainViewModel, detail: Detail): String = when (detail) {
    is Detail.AlbumPage -> detail.album.name
    is Detail.ArtistPage -> detail.artist.name
    is Detail.PlaylistPage -> detail.playlist.name
    is Detail.GenrePage -> detail.genre.value
    is Detail.FolderPage -> detail.path.substringAfterLast('/').ifEmpty { "Folders" }
    is Detail.MixPage -> model.mixes.firstOrNull { it.id == detail.mixId }?.title.orEmpty()
    is Detail.RadioGenrePage -> detail.genre.name
    Detail.MyStationsPage -> "Your stations"
    Detail.ReadPage -> "Reading"
    is Detail.JwPage -> detail.category.title
}

/** Settings: each picker opens a [Choice] sheet; the switches act at once and are kept. */
@Composable
fun SettingsScreen(model: MainViewModel, onClose: () -> Unit, onOpenOutputs: () -> Unit) {
    // Null means no sheet is open; a SettingRow tap sets it and dismissing the sheet clears it.
    var choice by remember { mutableStateOf<Choice?>(null) }
    val eq by EqualizerFx.state.collectAsState()
    // Unit as the key runs measureCache once each time the settings enter composition.
    LaunchedEffect(Unit) { model.measureCache() }
    val speaker by RoomSpeakerService.state.collectAsState()
    val context = LocalContext.current
    // Seeded from hasPermission on first composition and updated afterwards only by the permission
    // launcher's result.
    var vpnAllowed by remember { mutableStateOf(VpnGuard.hasPermission(context)) }
    // The contract is remembered so the launcher keeps one contract instance across
    // recompositions.
    val askVpn = rememberLauncherForActivityResult(remember { ActivityResultContracts.RequestPermission() }) { vpnAllowed = it }
    // Painted over the library, like now playing, so that only the settings show.
    Column(
        Modifier.fillMaxSize().background(Kente.colors.surface).statusBarsPadding().verticalScroll(rememberScrollState()).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s1),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KenteIconButton(R.drawable.ic_chevron_left, "Close settings", onClose)
            Text("Settings", style = Kente.type.title)
        }
        SettingRow("Theme", model.themeMode.label) { choice = Choice.Theme }
        SectionHeader("Sound")
        SettingRow("Quality on Wi-Fi", model.wifiQuality.label) { choice = Choice.WifiQuality }
        SettingRow("Quality on mobile data", model.mobileQuality.label) { choice = Choice.MobileQuality }
        SettingRow("Loudness", model.rgMode.label) { choice = Choice.Loudness }
        SettingRow("Fade", if (model.fadeSeconds == 0) "Off" else "${model.fadeSeconds} s") { choice = Choice.Fade }
        // Shows Off when the equalizer is off, the preset's label when one is set, and Custom when
        // it is on without a preset.
        SettingRow("Equalizer", if (!eq.on) "Off" else eq.preset?.label ?: "Custom") { choice = Choice.Equalizer }
        // ChoiceRow acts as a switch here: selected shows the current value and the toggle object
        // is the tap action.
        ChoiceRow("Report plays to the server", model.reportPlays, ReportPlaysToggle(model))
        SectionHeader("Quiet hours")
        ChoiceRow("Quiet hours on the streamer", model.quietOn, QuietToggle(model))
        SettingRow("Starts", formatMinutes(model.quietStart)) { choice = Choice.QuietStart }
        SettingRow("Ends", formatMinutes(model.quietEnd)) { choice = Choice.QuietEnd }
        // Shows "This phone" when no renderer is selected.
        SettingRow("Outputs", model.selectedRenderer?.name ?: "This phone", onOpenOutputs)
        SectionHeader("This phone as a player")
        // Each tap passes the opposite of the current receiver mode.
        ChoiceRow("Receiver mode", model.receiverMode) { model.chooseReceiverMode(!model.receiverMode) }
        ChoiceRow("Always findable", model.receiverAlways, ReceiverAlwaysToggle(model))
        ChoiceRow("Keep the screen on", model.receiverKeepScreenOn, ReceiverKeepScreenOnToggle(model))
        SavedField("Receiver name", model.receiverName, model::renameReceiver)
        ChoiceRow("Room speaker", model.roomSpeaker, RoomSpeakerToggle(model))
        // The status line shows only while the speaker runs. It joins the status and the server
        // with " · " and leaves out whichever is null.
        if (speaker.running) {
            Text(listOfNotNull(speaker.status, speaker.server?.let { "Server: $it" }).joinToString(" · "),
                style = Kente.type.caption, color = Kente.colors.inkMuted)
        }
        SectionHeader("Reading site")
        SettingRow("Language", jwLanguage(model.jwLanguage).name) { choice = Choice.JwLanguage }
        SectionHeader("VPN guard")
        ChoiceRow("Restart the VPN when the server can't be reached", model.vpnGuardOn) {
            VpnGuardToggle(model)()
            // Turned on, the guard asks for the permission to control WireGuard that it needs.
            if (model.vpnGuardOn && !vpnAllowed) askVpn.launch(VpnGuard.PERMISSION)
        }
        // A tap asks for the permission only while it is not granted.
        SettingRow("Control of WireGuard", if (vpnAllowed) "Allowed" else "Not allowed") { if (!vpnAllowed) askVpn.launch(VpnGuard.PERMISSION) }
        SavedField("WireGuard tunnel", model.vpnTunnel, model::chooseVpnTunnel)
        SectionHeader("Cache")
        // Bytes become megabytes of 1,048,576 bytes, so 5,242,880 shows "5.0 MB". format uses the
        // default locale, so some locales show "5,0 MB". Tapping the row clears the cache, as the
        // button below does.
        SettingRow("Cache", "%.1f MB".format(model.cacheBytes / 1_048_576.0)) { model.clearCache() }
        KenteTextButton("Clear the cache", model::clearCache)
        KenteTextButton("Clear the radio lists", model::clearRadioCache)
    }
    // The sheet gets the collected equalizer state so its controls show current values.
    choice?.let { c -> ChoiceSheet(model, c, eq) { choice = null } }
}

@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    // The label takes the remaining width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(Space.s2)) {
        Text(label, style = Kente.type.body, modifier = Modifier.weight(1f))
        Text(value, style = Kente.type.body, color = Kente.colors.inkMuted)
    }
}

/** A text setting, saved when its Save button is pressed. */
@Composable
private fun SavedField(label: String, value: String, onSave: (String) -> Unit) {
    // Keyed on value, so the field resets to the saved value whenever that changes, dropping
    // unsaved edits. Save is enabled only while the text differs.
    var text by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        KenteTextField(text, { text = it }, label, Modifier.weight(1f))
        KenteTextButton("Save", { onSave(text) }, enabled = text != value)
    }
}

/** The options of one setting; choosing one keeps it and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceSheet(model: MainViewModel, choice: Choice, eq: EqState, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Kente.colors.surfaceRaised) {
        Column(Modifier.padding(Space.s4).verticalScroll(rememberScrollState())) {
            // pick runs the action and then closes the sheet. The equalizer rows do not use it, so
            // the sheet stays open while adjusting.
            fun pick(action: () -> Unit) = { action(); onDismiss() }
            when (choice) {
                Choice.Theme -> ThemeMode.entries.forEach { ChoiceRow(it.label, it == model.themeMode, pick { model.chooseTheme(it) }) }
                Choice.WifiQuality, Choice.MobileQuality -> {
                    // One branch serves both qualities: wifi picks which current value is marked
                    // and is passed on to chooseQuality.
                    val wifi = choice == Choice.WifiQuality
                    StreamQuality.entries.forEach { q ->
                        ChoiceRow(q.label, q == if (wifi) model.wifiQuality else model.mobileQuality, pick { model.chooseQuality(wifi, q) })
                    }
                }
                Choice.Loudness -> RgMode.entries.forEach { ChoiceRow(it.label, it == model.rgMode, pick { model.chooseLoudness(it) }) }
                // The fade offers 0, 2, 5 or 10 seconds, and 0 is labelled Off.
                Choice.Fade -> listOf(0, 2, 5, 10).forEach { sec ->
                    ChoiceRow(if (sec == 0) "Off" else "$sec s", sec == model.fadeSeconds, pick { model.chooseFade(sec) })
                }
                Choice.Equalizer -> if (!eq.available) {
                    Text("This phone offers no equalizer for the player.", style = Kente.type.body)
                } else {
                    ChoiceRow(if (eq.on) "Equalizer on" else "Equalizer off", eq.on) { EqualizerFx.setOn(!eq.on) }
                    EqPreset.entries.forEach { p -> ChoiceRow(p.label, p == eq.preset) { EqualizerFx.applyPreset(p) } }
                    // Each band gets a label from centerHz at the same index, 0 when missing, and
                    // a slider over minLevel to maxLevel. Slider values are truncated by toInt, so
                    // 3.7 is sent as 3.
                    eq.levels.forEachIndexed { band, level ->
                        Text("${eq.centerHz.getOrNull(band) ?: 0} Hz", style = Kente.type.caption)
                        Slider(level.toFloat(), { EqualizerFx.setLevel(band, it.toInt()) },
                            valueRange = eq.minLevel.toFloat()..eq.maxLevel.toFloat())
                    }
                }
                // There are 24 whole-hour choices stored as minutes, so 22 becomes 1320. A stored
                // value that is not a whole hour, such as 1330, marks no row.
                Choice.QuietStart, Choice.QuietEnd -> (0 until 24).forEach { h ->
                    val start = choice == Choice.QuietStart
                    ChoiceRow(formatMinutes(h * 60), h * 60 == if (start) model.quietStart else model.quietEnd,
                        pick { if (start) model.chooseQuietStart(h * 60) else model.chooseQuietEnd(h * 60) })
                }
                Choice.JwLanguage -> JwLanguages.forEach { l -> ChoiceRow(l.name, l.code == model.jwLanguage, pick { model.chooseJwLanguage(l.code) }) }
                // Country has no options here and draws an empty sheet; the radio country is
                // chosen in CountrySheet.
                Choice.Country -> Unit
            }
        }
    }
}

/** The sleep timer: stop after some minutes or at the end of the song, or cancel. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepSheet(active: Boolean, cancelable: Boolean, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Kente.colors.surfaceRaised) {
        Column(Modifier.padding(Space.s4)) {
            // These rows are never marked as selected, and each one starts the timer and then
            // closes the sheet.
            listOf(15, 30, 60).forEach { m -> ChoiceRow("In $m minutes", false) { SleepTimer.startMinutes(m); onDismiss() } }
            // The end-of-song row shows only when cancelable is true, and the cancel row only when
            // active is true.
            if (cancelable) ChoiceRow("At the end of this song", false) { SleepTimer.startEndOfSong(); onDismiss() }
            if (active) ChoiceRow("Cancel the timer", false) { SleepTimer.cancel(); onDismiss() }
        }
    }
}

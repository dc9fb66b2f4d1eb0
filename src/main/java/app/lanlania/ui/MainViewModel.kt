/*
 * Holds the Compose-observed state the screens read and is the one object they call to act. At
 * start it either opens setup or, once setup is done, hands the server client to PlaybackManager,
 * restores playback and the saved output, and reconnects. The flows collected in init pass player,
 * renderer, error and notice events to collector objects, and the attached Player's listener
 * rebuilds nowPlaying and the queue on every batch of events. Library sections load on demand
 * through ensureLoaded, which marks a section in loaded before fetching and unmarks it on failure
 * so a later call retries. Detail pages form a back stack in history, and most playback controls
 * act on the attached player directly.
 */
package app.lanlania.ui

import app.lanlania.data.Genre
import java.util.Locale
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import app.lanlania.data.Album
import app.lanlania.data.Artist
import app.lanlania.data.FavoritesSnapshot
import app.lanlania.data.FolderIndex
import app.lanlania.data.FolderLibrary
import app.lanlania.data.FolderNode
import app.lanlania.data.GenresSnapshot
import app.lanlania.data.JwOrg
import app.lanlania.data.JwReading
import app.lanlania.data.JwReadings
import app.lanlania.data.LibraryCache
import app.lanlania.data.LoginStore
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.Lyrics
import app.lanlania.data.Playlist
import app.lanlania.data.RadioBrowser
import app.lanlania.data.RadioFavorites
import app.lanlania.data.RadioStation
import app.lanlania.data.ServerConfig
import app.lanlania.data.StarKind
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import app.lanlania.data.VpnGuard
import app.lanlania.data.WeeklyItem
import app.lanlania.data.jwLanguage
import app.lanlania.player.PlaybackManager
import app.lanlania.player.QuietHours
import app.lanlania.player.Reader
import app.lanlania.player.ReceiverService
import app.lanlania.player.UpnpPlayer
import app.lanlania.upnp.Renderer
import app.lanlania.upnp.Room
import app.lanlania.upnp.SnapcastRooms
import app.lanlania.upnp.SsdpDiscovery
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

// Display genre -> the lowercase tag spellings folded into it.
private val GenreGroups: Map<String, List<String>> = mapOf(
    "Classical" to listOf("classical", "classic", "klassiek", "klassische musik", "cl\u00e1sica", "\u30af\u30e9\u30b7\u30c3\u30af"),
    "Electronic" to listOf("electronic music", "electronica", "electronic"),
    "Easy listening" to listOf("easy listening", "easy"),
)

// Merges spelling variants of a genre into one entry (summing their counts), sorts by
// name and, when some albums have no genre, puts a "No genre" entry first.
private fun mergeGenres(raw: List<Genre>, untaggedAlbums: Int): List<Genre> {
    // Tags are lowercased before lookup, so "Classic" and "CLASSIC" both fold into "Classical".
    // Unmatched genres are keyed lowercased too, so their case variants are one entry, shown under
    // the first spelling the server gave.
    val merged = raw.groupBy { genre ->
        GenreGroups.entries.firstOrNull { it.value.contains(genre.value.lowercase(Locale.ROOT)) }?.key
            ?: genre.value.lowercase(Locale.ROOT)
    }.map { (name, members) ->
        Genre(
            songCount = members.sumOf { it.songCount },
            albumCount = members.sumOf { it.albumCount },
            members = members.map { it.value },
            value = if (name in GenreGroups) name else members.first().value,
        )
    }.sortedBy { it.value.lowercase(Locale.ROOT) }
    // For example, raw tags "Classic" with 5 songs and "klassiek" with 3 come out above as one
    // "Classical" entry with 8 songs and members [Classic, klassiek]; this flagged entry is
    // skipped by genreSnapshot when it maps genres to albums.
    val noGenre = Genre(untagged = true, value = "No genre", albumCount = untaggedAlbums)
    // With 4 untagged albums, "No genre" (albumCount 4) comes first; with 0 it is left out.
    return if (untaggedAlbums > 0) listOf(noGenre) + merged else merged
}

/**
 * The app's state for the screens, and the one place they call to act: it joins the screens to
 * the music server client, [PlaybackManager], the stores and the discovery of renderers.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Renamed on the JVM so this getter doesn't clash with AndroidViewModel's own getApplication()
     * method, which it calls.
     */
    @get:JvmName("app")
    val application: Application get() = getApplication()
    private val prefs = ViewPrefs(application)
    private val login = LoginStore(application)
    /**
     * Public; scanRenderers reads both its discover() result and its reachedViaVpn set.
     */
    val discovery = SsdpDiscovery(application)
    private val snapcast = SnapcastRooms()
    private val radio = RadioBrowser(application)
    private val jw = JwOrg(application)
    private val readings = JwReadings(application)
    private val radioFavorites = RadioFavorites(application)
    private val folderLibrary = FolderLibrary(application)
    /**
     * Disk copies of server answers, used only by cached as a fallback.
     */
    private val libraryCache = LibraryCache(application)

    /**
     * Starting until init either enters the library (Ready) or switches to Setup.
     */
    var stage by mutableStateOf(Stage.Starting); private set
    /**
     * Step 1 is the server form; continueFromServer moves to 2 only after the server answers a
     * ping.
     */
    var setupStep by mutableStateOf(1); private set
    /**
     * Prefilled from the store; continueFromServer overwrites it with the typed values before
     * connecting, so the form keeps them on failure.
     */
    var savedLogin by mutableStateOf(login.load()); private set
    /**
     * True only while continueFromServer's ping is in flight.
     */
    var connecting by mutableStateOf(false); private set
    /**
     * One message at a time: each new failure replaces the previous one.
     */
    var error by mutableStateOf<String?>(null); private set
    /**
     * Cleared by showNotice's timer, by dismissNotice, or replaced by a newer notice.
     */
    var notice by mutableStateOf<String?>(null); private set
    var themeMode by mutableStateOf(prefs.themeMode()); private set

    // Library
    var section by mutableStateOf(prefs.section()); private set
    /**
     * Layout is stored per section, so selectSection reloads it for the new section.
     */
    var layout by mutableStateOf(prefs.layout(section)); private set
    var albumSort by mutableStateOf(prefs.albumSort()); private set
    var artistSort by mutableStateOf(prefs.artistSort()); private set
    /**
     * Sections already fetched or being fetched; a plain set, so changes to it don't recompose
     * anything.
     */
    val loaded: MutableSet<Section> = mutableSetOf()
    var albums by mutableStateOf<List<Album>>(emptyList()); private set
    var artists by mutableStateOf<List<Artist>>(emptyList()); private set
    var artistCovers by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var playlists by mutableStateOf<List<Playlist>>(emptyList()); private set
    /**
     * Recomputed from playlists on every read.
     */
    val editablePlaylists: List<Playlist> get() = playlists.filter { !it.readonly }
    var favorites by mutableStateOf<FavoritesSnapshot?>(null); private set
    /**
     * Ids of starred songs, set from each Favorites load and changed at once by setStarredLocally
     * before the server answers.
     */
    var starredSongs by mutableStateOf<Set<String>>(emptySet()); private set
    var genres by mutableStateOf<List<Genre>>(emptyList()); private set
    /**
     * Keyed by the merged display name from mergeGenres.
     */
    var genreAlbums by mutableStateOf<Map<String, List<Album>>>(emptyMap()); private set
    var untaggedAlbums by mutableStateOf<List<Album>>(emptyList()); private set
    var folders by mutableStateOf<FolderIndex?>(null); private set
    var mixes by mutableStateOf<List<Mix>>(emptyList()); private set
    var radioCountry by mutableStateOf(prefs.radioCountry()); private set
    var stations by mutableStateOf<List<RadioStation>>(emptyList()); private set
    /**
     * Reloaded from the store after every toggle.
     */
    var favoriteStations by mutableStateOf(radioFavorites.load()); private set
    /** The radio directory's stations found by name, while searching in the radio. */
    var radioResults by mutableStateOf<List<RadioStation>?>(null); private set
    /** The radio directory's stations of the open genre page, in the chosen country. */
    var genreStations by mutableStateOf<List<RadioStation>>(emptyList()); private set
    /**
     * Set when a section load starts and cleared in that load's finally block.
     */
    var loading by mutableStateOf(false); private set

    // Search
    var query by mutableStateOf(""); private set
    /**
     * Null while the query is blank.
     */
    var searchResults by mutableStateOf<SearchResults?>(null); private set
    /**
     * The pending search; each call to search cancels it first.
     */
    private var searchJob: Job? = null

    // Detail pages
    var detail by mutableStateOf<Detail?>(null); private set
    /**
     * Emptied by showPage before each page loads.
     */
    var tracks by mutableStateOf<List<Track>>(emptyList()); private set
    var detailAlbums by mutableStateOf<List<Album>>(emptyList()); private set
    var artistBio by mutableStateOf<String?>(null); private set
    var artistTop by mutableStateOf<List<Track>>(emptyList()); private set
    /**
     * Pages behind the open one: open pushes the current page, back pops it.
     */
    private val history = mutableStateListOf<Detail>()

    // Playback
    var attached by mutableStateOf<Player?>(null); private set
    /**
     * Null when the player has no current item.
     */
    var nowPlaying by mutableStateOf<NowPlaying?>(null); private set
    var queue by mutableStateOf<List<QueueEntry>>(emptyList()); private set
    /**
     * Kept at 0 or above even when the player reports a negative index.
     */
    var queueIndex by mutableStateOf(0); private set
    /**
     * -1 until a value is read; it is read from the player only while a renderer is selected.
     */
    var volume by mutableStateOf(-1); private set

    // Outputs
    var selectedRenderer by mutableStateOf<Renderer?>(null); private set
    var renderers by mutableStateOf<List<Renderer>>(emptyList()); private set
    /**
     * Set from discovery.reachedViaVpn right after each scan.
     */
    var renderersViaVpn by mutableStateOf<Set<String>>(emptySet()); private set
    var scanning by mutableStateOf(false); private set
    /**
     * Null until the selected renderer's rooms are fetched, when that fetch fails, and after each
     * output change.
     */
    var rooms by mutableStateOf<List<Room>?>(null); private set

    // Modes
    var receiverMode by mutableStateOf(prefs.receiverOn()); private set
    var receiverAlways by mutableStateOf(prefs.receiverAlways()); private set
    var receiverKeepScreenOn by mutableStateOf(prefs.receiverKeepScreenOn()); private set
    var roomSpeaker by mutableStateOf(prefs.roomSpeaker()); private set
    var reportPlays by mutableStateOf(prefs.reportPlays()); private set
    var quietOn by mutableStateOf(prefs.quietOn()); private set
    var vpnGuardOn by mutableStateOf(prefs.vpnGuardOn()); private set
    /**
     * Stream quality is kept separately for Wi-Fi (true) and mobile (false).
     */
    var wifiQuality by mutableStateOf(prefs.streamQuality(true)); private set
    var mobileQuality by mutableStateOf(prefs.streamQuality(false)); private set
    var rgMode by mutableStateOf(prefs.rgMode()); private set
    var fadeSeconds by mutableStateOf(prefs.fadeSeconds()); private set
    var quietStart by mutableStateOf(prefs.quietStart()); private set
    var quietEnd by mutableStateOf(prefs.quietEnd()); private set
    /**
     * Read from ReceiverService, not prefs; renameReceiver reads it back the same way after a
     * change.
     */
    var receiverName by mutableStateOf(ReceiverService.receiverName(application)); private set
    var jwLanguage by mutableStateOf(prefs.jwLanguage()); private set
    /** The reading whose text the reading page shows. */
    var reading by mutableStateOf<WeeklyItem?>(null); private set
    var vpnTunnel by mutableStateOf(prefs.vpnTunnel()); private set
    var cacheBytes by mutableStateOf(0L); private set

    /**
     * Any batch of player events rebuilds nowPlaying, the queue and, with a renderer, the volume.
     */
    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = refreshNowPlaying(player)
    }

    /**
     * On a network change, reconnects only when there is a client and the library is open (Ready);
     * during setup it does nothing.
     */
    private val networkSettled: () -> Unit = { client?.takeIf { stage == Stage.Ready }?.let { c -> viewModelScope.launch { reconnect(c) } } }

    init {
        // Each collector is given this view model and updates its state from the emitted values.
        viewModelScope.launch { PlaybackManager.player.filterNotNull().collect(PlayerCollector(this@MainViewModel)) }
        viewModelScope.launch { PlaybackManager.renderer.collect(RendererCollector(this@MainViewModel)) }
        viewModelScope.launch { PlaybackManager.error.collect(ErrorCollector(this@MainViewModel)) }
        viewModelScope.launch { VpnGuard.events.collect(NoticeCollector(this@MainViewModel)) }
        viewModelScope.launch { PlaybackManager.liveTitle.filterNotNull().collect(NowPlayingCollector(this@MainViewModel)) }
        // Once setup is done, ensureClient is expected to return a client; a null there throws.
        if (login.isSetupDone()) enterLibrary(PlaybackManager.ensureClient()!!) else stage = Stage.Setup
        // Removed in onCleared.
        NetworkWatcher.addListener(networkSettled)
    }

    /**
     * Read from PlaybackManager on each use, so it follows every setSubsonic.
     */
    private val client: SubsonicClient? get() = PlaybackManager.client

    private fun enterLibrary(client: SubsonicClient) {
        PlaybackManager.setSubsonic(client)
        stage = Stage.Ready
        // Playback is restored before the saved output is applied below.
        PlaybackManager.restore()
        // The saved output is applied without saving it again; the renderer refresh runs in the
        // background with any failure swallowed by runCatching.
        login.loadOutput()?.let { saved ->
            applyOutput(saved, false)
            viewModelScope.launch { runCatching { RefreshSavedRenderer(saved, this@MainViewModel).run() } }
        }
        // Sections load in reconnect, after the server is tried.
        viewModelScope.launch { reconnect(client) }
    }

    // Tries the server, then loads what isn't loaded yet (failed loads are left out of [loaded]),
    // unless it refused the login: at the start, and after each network change.
    private suspend fun reconnect(client: SubsonicClient) {
        // ReconnectAction can leave stage other than Ready; then nothing is loaded.
        ReconnectAction(client, this).run()
        if (stage != Stage.Ready) return
        ensureLoaded(section)
        // Both calls return at once for a section already in loaded.
        ensureLoaded(Section.Favorites)   // the song sheets and now playing show what is starred
    }

    /**
     * Unregisters the listener added in init.
     */
    override fun onCleared() = NetworkWatcher.removeListener(networkSettled)

    // ── Setup ──

    fun continueFromServer(url: String, user: String, password: String) {
        // URL and user are trimmed; the password is kept exactly as typed.
        val config = ServerConfig(url.trim(), user.trim(), password)
        savedLogin = config
        connecting = true
        error = null
        viewModelScope.launch {
            try {
                val c = SubsonicClient(config)
                // The ping comes before save, so only a login the server answered to is stored.
                c.ping()
                login.save(config)
                PlaybackManager.setSubsonic(c)
                // Step 2 shows the players; the scan starts at once so they are ready to pick.
                setupStep = 2
                scanRenderers()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // loginRejected tells a refused login from an unreachable server.
                error = if (loginRejected(e)) "The server didn't accept this login: ${e.message}"
                else "Couldn't reach the server: ${e.message}"
            } finally {
                // Cleared on success, failure and cancellation alike.
                connecting = false
            }
        }
    }

    fun backToServerStep() { setupStep = 1 }

    /**
     * Marks setup done, saves and applies the chosen output, then opens the library.
     */
    fun finishSetup(renderer: Renderer?) {
        login.setSetupDone()
        applyOutput(renderer, true)
        enterLibrary(PlaybackManager.ensureClient()!!)
    }

    /** True when the server answered but refused the credentials. */
    fun loginRejected(e: Exception): Boolean = e.message.orEmpty().let { "Subsonic error" in it && ("\"code\":40" in it || "\"code\":41" in it) }

    /**
     * Renamed on the JVM so it doesn't clash with the private setter of the error property; the
     * same holds for the other put-named setters.
     */
    @JvmName("putError")
    fun setError(message: String?) { error = message }
    /**
     * Also clears the error PlaybackManager holds.
     */
    fun dismissError() { error = null; PlaybackManager.clearError() }
    @JvmName("putStage")
    fun setStage(s: Stage) { stage = s }
    @JvmName("putSetupStep")
    fun setSetupStep(step: Int) { setupStep = step }

    /**
     * Each notice clears itself after 4 s, but only if still shown: with notice A at 0 s and B at
     * 2 s, A's timer at 4 s finds B and leaves it, and B clears at 6 s.
     */
    fun showNotice(text: String) {
        notice = text
        viewModelScope.launch { delay(4_000); if (notice == text) notice = null }
    }
    fun dismissNotice() { notice = null }

    fun chooseTheme(mode: ThemeMode) { prefs.setThemeMode(mode); themeMode = mode }

    // ── Library ──

    fun selectSection(s: Section) {
        // The choice is saved and the new section loads if it isn't loaded yet.
        section = s
        prefs.setSection(s)
        layout = prefs.layout(s)
        ensureLoaded(s)
    }

    /**
     * Saved for the current section only.
     */
    fun chooseLayout(l: Layout) { prefs.setLayout(section, l); layout = l }

    /**
     * The album list's order comes from the server, so the section is unmarked and fetched again
     * with the new sort.
     */
    fun chooseAlbumSort(sort: AlbumSort) {
        prefs.setAlbumSort(sort); albumSort = sort
        loaded.remove(Section.Albums); ensureLoaded(Section.Albums)
    }

    /**
     * Unlike album sort, this does not fetch the artists again.
     */
    fun chooseArtistSort(sort: ArtistSort) { prefs.setArtistSort(sort); artistSort = sort }

    /**
     * Does nothing without a client; when loaded.add returns false the section is loaded or in
     * flight, so repeated calls fetch once.
     */
    fun ensureLoaded(s: Section) {
        val c = client ?: return
        if (!loaded.add(s)) return
        loading = true
        viewModelScope.launch {
            try {
                when (s) {
                    // The server sorts by albumSort.apiType.
                    Section.Albums -> albums = cached("albums", ListSerializer(Album.serializer())) { c.albums(albumSort.apiType) }
                    Section.Artists -> artists = cached("artists", ListSerializer(Artist.serializer())) { LoadArtists(c).run() }
                    // Goes through cached like the other server lists, with a disk copy as
                    // fallback.
                    Section.Playlists -> playlists = cached("playlists", ListSerializer(Playlist.serializer())) { LoadPlaylists(c).run() }
                        .also { fresh ->   // an open playlist page shows its playlist as loaded now, e.g. renamed
                            (detail as? Detail.PlaylistPage)?.let { d -> fresh.firstOrNull { it.id == d.playlist.id }?.let { detail = Detail.PlaylistPage(it) } }
                        }
                    // starredSongs is derived here from the favorite songs' ids.
                    Section.Favorites -> cached("favorites", FavoritesSnapshot.serializer()) { LoadFavorites(c).run() }
                        .let { favorites = it; starredSongs = it.songs.map { t -> t.id }.toSet() }
                    Section.Genres -> cached("genres", GenresSnapshot.serializer()) { GenreSnapshotLoader(this@MainViewModel, c).run() }.let { snap ->
                        genres = snap.genres; genreAlbums = snap.albums; untaggedAlbums = snap.untagged
                    }
                    // Folders and mixes use FolderLibrary's load with force false and an empty
                    // callback, not cached.
                    Section.Folders -> folders = folderLibrary.load(c, force = false) {}
                    // Mixes are built locally from the folder library's songs by buildMixes.
                    Section.Mixes -> mixes = buildMixes(folderLibrary.load(c, force = false) {}.songs)
                    // Both radio sections fetch the server's stations, with no disk fallback.
                    Section.Radio, Section.RadioStations -> stations = c.radioStations()
                    // Nothing is fetched for this section.
                    Section.JwOrg -> Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unmarked so the next ensureLoaded for this section tries again.
                loaded.remove(s)
                error = "Couldn't load ${s.label.lowercase()}: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /** What the server answers, kept on disk; what was kept last time when it can't be reached. */
    private suspend fun <T> cached(name: String, serializer: KSerializer<T>, load: suspend () -> T): T {
        // Each save and load passes the saved login as the owner.
        val owner = login.load()
        return try {
            // A fresh answer replaces the disk copy.
            load().also { libraryCache.save(owner, name, serializer, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // With no stored copy, the original error is rethrown so the caller reports it.
            libraryCache.load(owner, name, serializer) ?: throw e
        }
    }

    /** Genres with their spellings merged, the albums of each, and the albums without a genre. */
    suspend fun genreSnapshot(client: SubsonicClient): GenresSnapshot {
        // All albums are fetched once and filtered per genre below.
        val all = client.allAlbums()
        // A null or blank genre counts as untagged.
        val untagged = all.filter { it.genre.isNullOrBlank() }
        val merged = mergeGenres(client.genres(), untagged.size)
        // An album joins a genre when its genre string exactly equals one of the merged members,
        // e.g. an album tagged "klassiek" lands under "Classical".
        val byGenre = merged.filter { !it.untagged }.associate { g ->
            g.value to all.filter { a -> a.genre != null && a.genre in g.members }
        }
        // Passed as merged list, untagged albums, then albums by genre.
        return GenresSnapshot(merged, untagged, byGenre)
    }

    /**
     * Unmarks playlists so they are fetched again.
     */
    fun loadPlaylists() { loaded.remove(Section.Playlists); ensureLoaded(Section.Playlists) }
    fun reloadPlaylists() = loadPlaylists()
    fun loadArtistsIfNeeded() = ensureLoaded(Section.Artists)

    /**
     * Null when id is null or there is no client.
     */
    fun coverUrl(id: String?, size: Int): String? = id?.let { client?.coverArtUrl(it, size) }

    // ── Search ──

    fun search(text: String) {
        // Stored even when blank, so the field shows what was typed.
        query = text
        // Each keystroke cancels the previous search, and the 300 ms delay below means only a
        // pause in typing reaches the network.
        searchJob?.cancel()
        // A blank query clears both result sets and starts nothing.
        if (text.isBlank()) { searchResults = null; radioResults = null; return }
        // In the radio, stations are searched in the chosen country's directory and the music
        // server is not asked.
        if (section == Section.Radio) {
            // In the radio, the directory's stations are searched by name.
            searchJob = viewModelScope.launch {
                delay(300)
                try {
                    radioResults = radio.search(text, radioCountry)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = "Search failed: ${e.message}"
                }
            }
            return
        }
        // Without a client, the query is stored but no search runs.
        val c = client ?: return
        searchJob = viewModelScope.launch {
            delay(300)
            try {
                // The server's answer is limited to 10 artists.
                val result = c.search(text, artistCount = 10)
                // Fetched once, then kept like the Playlists section's own load.
                if (loaded.add(Section.Playlists)) playlists = LoadPlaylists(c).run()
                // Playlists match by name, trimmed and ignoring case: "  rock" matches "Rock
                // classics".
                val lists = playlists.filter { it.name.contains(text.trim(), ignoreCase = true) }
                // Results keep the query as typed.
                searchResults = SearchResults(text, result, lists)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Search failed: ${e.message}"
            }
        }
    }

    /**
     * Does nothing while there are no results.
     */
    fun playSearchSong(index: Int) {
        val songs = searchResults?.result?.tracks ?: return
        viewModelScope.launch { PlaySearchSongAction(songs, index).run() }
    }

    // ── Detail pages ──

    fun open(page: Detail) {
        // The open page goes onto history before the new one is shown.
        detail?.let { history.add(it) }
        showPage(page)
    }

    fun openAlbum(album: Album) = open(Detail.AlbumPage(album))

    /**
     * Back through an empty history closes the detail view; the page left is not pushed anywhere.
     */
    fun back() {
        val previous = history.removeLastOrNull()
        if (previous == null) detail = null else showPage(previous)
    }

    /**
     * Emptied first so the previous page's lists don't show while the new one loads.
     */
    private fun showPage(page: Detail) {
        tracks = emptyList(); detailAlbums = emptyList()
        detail = page
        loadDetail(page)
    }

    /**
     * Failures become one error message; cancellation is rethrown.
     */
    fun loadDetail(page: Detail) {
        val c = client ?: return
        viewModelScope.launch {
            try {
                DetailLoader(page, c, this@MainViewModel).run()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Couldn't load this page: ${e.message}"
            }
        }
    }

    /**
     * Public writers for the detail state, since these properties' own setters are private.
     */
    @JvmName("putTracks")
    fun setTracks(list: List<Track>) { tracks = list }
    @JvmName("putDetailAlbums")
    fun setDetailAlbums(list: List<Album>) { detailAlbums = list }
    @JvmName("putArtistBio")
    fun setArtistBio(bio: String?) { artistBio = bio }
    @JvmName("putArtistTop")
    fun setArtistTop(list: List<Track>) { artistTop = list }

    // ── Playing ──

    fun playSongs(songs: List<Track>, index: Int) = PlaybackManager.play(songs, index)
    /** Plays the open page's songs from [index]; a mixed reading-site category plays shuffled, on repeat. */
    fun playTrack(index: Int) = if ((detail as? Detail.JwPage)?.category?.mixed == true)
        /**
         * Any other page plays its tracks in order with the player's current modes.
         */
        PlaybackManager.play(tracks, index, shuffle = true, repeatMode = Player.REPEAT_MODE_ALL) else playSongs(tracks, index)
    /**
     * With no favorites loaded, the list passed is empty.
     */
    fun playFavoriteSong(index: Int) = playSongs(favorites?.songs.orEmpty(), index)

    /**
     * Failures give a short message naming the album, without the exception's text.
     */
    fun playAlbum(album: Album) {
        val c = client ?: return
        viewModelScope.launch { runCatching { playSongs(c.tracks(album.id), 0) }.onFailure { error = "Couldn't play ${album.name}." } }
    }

    fun playPlaylist(playlist: Playlist) {
        val c = client ?: return
        viewModelScope.launch { runCatching { playSongs(c.playlistTracks(playlist.id), 0) }.onFailure { error = "Couldn't play ${playlist.name}." } }
    }

    /**
     * The action runs in the view model's scope.
     */
    fun playFolder(node: FolderNode) { viewModelScope.launch { PlayFolderAction(node).run() } }

    fun playNext(songs: List<Track>) = PlaybackManager.playNext(songs)
    fun addToQueue(songs: List<Track>) = PlaybackManager.addToQueue(songs)

    /**
     * The station plays as a one-item queue.
     */
    fun playStation(station: RadioStation) {
        PlaybackManager.play(listOf(station.toTrack()), 0)
        // Stations whose id starts with "nd-" are not counted with the radio directory; the others
        // report a click in the background.
        if (!station.id.startsWith("nd-")) viewModelScope.launch { radio.countClick(station.id) }
    }

    fun isFavoriteStation(id: String): Boolean = favoriteStations.any { it.id == id }

    /**
     * toggle returns whether the station is now starred; the list is reloaded from the store.
     */
    fun toggleStationFavorite(station: RadioStation) {
        val starred = radioFavorites.toggle(station)
        favoriteStations = radioFavorites.load()
        showNotice(if (starred) "Added ${station.name} to your stations" else "Removed ${station.name} from your stations")
    }

    fun toggleFavoriteStation(playing: NowPlaying) {
        // Radio items carry a "radio:" prefix before the station id.
        val id = playing.mediaId.removePrefix("radio:")
        // Looks in favorites, then the loaded stations, then builds a station from the queued
        // track; with none found it does nothing.
        val station = favoriteStations.firstOrNull { it.id == id } ?: stations.firstOrNull { it.id == id }
            ?: PlaybackManager.track(playing.mediaId)?.let { RadioStation(id, it.title, it.streamUrl.orEmpty(), artworkUrl = it.artworkUrl) }
            ?: return
        toggleStationFavorite(station)
    }

    fun chooseRadioCountry(code: String) {
        prefs.setRadioCountry(code); radioCountry = code
    }

    /**
     * Writes tracks only if the same page is still open, so a slow load for a page left meanwhile
     * doesn't replace the new page's list.
     */
    suspend fun loadJwCategory(page: Detail.JwPage) {
        val songs = jw.songs(page.category, jwLanguage)
        if (detail == page) tracks = songs
    }

    fun openReading(kind: JwReading) {
        viewModelScope.launch {
            try {
                // Language comes from the chosen jwLanguage.
                showReading(readings.load(kind, jwLanguage))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "${kind.title} didn't load: ${e.message}"
            }
        }
    }

    /** Plays a reading's recordings from its start position, and opens its text on the reading page. */
    fun showReading(item: WeeklyItem) {
        // Recordings play from the item's start position; an item without tracks plays nothing.
        if (item.tracks.isNotEmpty()) PlaybackManager.play(item.tracks, 0, startPositionMs = item.startPositionMs)
        // The reading page opens only when there is text to show.
        if (item.text.isNotEmpty()) { reading = item; open(Detail.ReadPage) }
    }

    fun readAloud() {
        // Needs a reading set by showReading.
        val r = reading ?: return
        Reader.start(getApplication(), r.heading, r.text, r.spoken, jwLanguage(jwLanguage).tag)
    }

    /**
     * Cleared first so the previous genre's stations don't show; a result arriving after the page
     * changes is dropped.
     */
    suspend fun loadGenreStations(page: Detail.RadioGenrePage) {
        genreStations = emptyList()
        val found = radio.stations(page.genre, radioCountry)
        if (detail == page) genreStations = found
    }

    /**
     * The previous player's listener is removed so its events stop updating this state.
     */
    fun attach(player: Player) {
        attached?.removeListener(playerListener)
        attached = player
        player.addListener(playerListener)
        // Refreshes at once instead of waiting for the first event.
        refreshNowPlaying(player)
    }

    fun refreshNowPlaying(p: Player) {
        val item = p.currentMediaItem
        nowPlaying = item?.let {
            val meta = it.mediaMetadata
            // Radio items are told apart by the "radio:" mediaId prefix.
            val radio = it.mediaId.startsWith("radio:")
            // For radio, the stream's live title replaces the artist when there is one.
            val liveTitle = PlaybackManager.liveTitle.value
            NowPlaying(
                mediaId = it.mediaId,
                title = meta.title?.toString().orEmpty(),
                artist = if (radio && liveTitle != null) liveTitle else meta.artist?.toString().orEmpty(),
                artworkUrl = meta.artworkUri?.toString(),
                isPlaying = p.playWhenReady,
                durationMs = p.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0L,
                shuffleOn = p.shuffleModeEnabled,
                repeatMode = p.repeatMode,
                live = radio,
                byOthers = (p as? UpnpPlayer)?.isWatchingOthers == true,
            )
        }
        // One window object is reused for every getWindow call.
        val window = Timeline.Window()
        // The whole queue is rebuilt on every refresh.
        queue = (0 until p.mediaItemCount).map { i ->
            val m = p.getMediaItemAt(i)
            // The timeline's uid stays with the entry as it moves, and differs for a song queued twice.
            QueueEntry(p.currentTimeline.getWindow(i, window).uid.toString(), m.mediaId, m.mediaMetadata.title?.toString().orEmpty(),
                m.mediaMetadata.artist?.toString().orEmpty(), m.mediaMetadata.artworkUri?.toString())
        }
        queueIndex = p.currentMediaItemIndex.coerceAtLeast(0)
        // Volume is read from the player only while a renderer is selected.
        if (selectedRenderer != null) volume = p.deviceVolume
    }

    /**
     * 0 without a player, and never negative.
     */
    fun positionMs(): Long = attached?.currentPosition?.coerceAtLeast(0L) ?: 0L
    /**
     * Pausing only when playing; a finished queue seeks to the start of its first item before
     * play.
     */
    fun togglePlay() { attached?.let { if (it.playWhenReady) it.pause() else { if (it.playbackState == Player.STATE_ENDED) it.seekTo(0, 0); it.play() } } }
    fun next() { attached?.seekToNext() }
    fun previous() { attached?.seekToPrevious() }
    fun stop() { PlaybackManager.stopAndClear() }
    fun seek(ms: Long) { attached?.seekTo(ms) }
    /**
     * A null position is ignored.
     */
    fun seekTo(ms: Long?) { ms?.let(::seek) }
    fun toggleShuffle() { attached?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled } }
    /**
     * Cycles off, then all, then one, then back to off.
     */
    fun cycleRepeat() {
        attached?.let {
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    /**
     * Starts the item from its beginning.
     */
    fun playQueueItem(index: Int) { attached?.let { it.seekTo(index, 0); it.play() } }
    fun removeQueueItem(index: Int) { attached?.removeMediaItem(index) }
    fun moveQueueItem(from: Int, to: Int) { attached?.moveMediaItem(from, to) }
    /**
     * Same as stop: PlaybackManager stops and clears.
     */
    fun clearQueue() = PlaybackManager.stopAndClear()

    /**
     * Null when there is no client or the lookup fails.
     */
    suspend fun lyricsFor(id: String, artist: String, title: String): Lyrics? =
        runCatching { client?.lyrics(id, artist, title) }.getOrNull()

    // ── Stars and playlists ──

    fun toggleSongStar(id: String) = setStar(StarKind.Song, id, id !in starredSongs)
    /**
     * The playing item's mediaId is used as the song id.
     */
    fun toggleStarred(playing: NowPlaying) = toggleSongStar(playing.mediaId)

    /**
     * The star changes locally first, so the screens update before the server answers.
     */
    private fun setStar(kind: StarKind, id: String, want: Boolean) {
        val c = client ?: return
        setStarredLocally(kind, id, want)
        viewModelScope.launch { ToggleStarAction(c, kind, id, want, this@MainViewModel).run() }
    }

    /**
     * Only songs are tracked locally; other kinds leave the state unchanged.
     */
    fun setStarredLocally(kind: StarKind, id: String, starred: Boolean) {
        if (kind == StarKind.Song) starredSongs = if (starred) starredSongs + id else starredSongs - id
    }

    /**
     * Without a client nothing runs; any failure becomes one playlist error.
     */
    private fun playlistJob(block: suspend (SubsonicClient) -> Unit) {
        val c = client ?: return
        viewModelScope.launch {
            try { block(c) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = "The playlist didn't change: ${e.message}"
            }
        }
    }

    fun addToPlaylist(playlist: Playlist, songs: List<Track>) = playlistJob { AddToPlaylistAction(it, playlist, songs, this).run() }

    fun createPlaylist(name: String, songs: List<Track>) {
        // Trimmed, and rejected when nothing is left.
        val clean = name.trim()
        if (clean.isEmpty()) { error = "A playlist needs a name."; return }
        playlistJob { CreatePlaylistAction(it, clean, songs, this).run() }
    }

    fun renamePlaylist(playlist: Playlist, name: String) {
        // Rejects only a blank name; the name goes on as typed, untrimmed.
        if (name.isBlank()) { error = "A playlist needs a name."; return }
        playlistJob { RenamePlaylistAction(it, playlist, name, this).run() }
    }

    fun deletePlaylist(playlist: Playlist) = playlistJob { DeletePlaylistAction(it, playlist, this).run() }

    fun removeFromPlaylist(playlist: Playlist, index: Int) = playlistJob { RemoveFromPlaylistAction(it, playlist, index, this).run() }

    // ── Outputs ──

    fun scanRenderers() {
        // Prevents overlapping scans; reset in finally.
        if (scanning) return
        scanning = true
        viewModelScope.launch {
            try {
                renderers = discovery.discover()
                // Read after discover finishes.
                renderersViaVpn = discovery.reachedViaVpn
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Couldn't look for players: ${e.message}"
            } finally {
                scanning = false
            }
        }
    }

    /**
     * A chosen renderer is saved as the output.
     */
    fun selectRenderer(renderer: Renderer?) = applyOutput(renderer, true)
    /**
     * Switches to the phone (null renderer) and plays.
     */
    fun quietPlayOnPhone() { QuietHours.dismiss(); selectRenderer(null); attached?.play() }
    /**
     * Allows play for 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    fun quietPlayAnyway() { QuietHours.allowFor(60 * 60 * 1000L); attached?.play() }
    fun dismissQuietHours() = quietPlayAnyway()
    fun playOnThisPhone() = quietPlayOnPhone()

    /**
     * Rooms are cleared so the previous renderer's rooms aren't shown.
     */
    fun applyOutput(renderer: Renderer?, save: Boolean) {
        if (save) login.saveOutput(renderer)
        PlaybackManager.selectRenderer(renderer)
        rooms = null
    }

    @JvmName("putSelectedRenderer")
    fun setSelectedRenderer(renderer: Renderer?) {
        selectedRenderer = renderer
        // -1 until the new output's volume is read.
        volume = -1
        // Only a renderer has rooms to fetch.
        if (renderer != null) refreshRooms()
    }

    /**
     * State changes before the player is told, so the slider follows at once.
     */
    @JvmName("putVolume")
    fun setVolume(v: Int) { volume = v; attached?.setDeviceVolume(v, 0) }
    fun changeVolume(v: Int) = setVolume(v)
    /**
     * Only reads the volume while a renderer is selected.
     */
    fun syncVolumeFromRenderer() { attached?.let { if (selectedRenderer != null) volume = it.deviceVolume } }

    fun refreshRooms() {
        val r = selectedRenderer ?: return
        // A failed fetch leaves rooms null.
        viewModelScope.launch { rooms = runCatching { snapcast.rooms(r) }.getOrNull() }
    }

    fun changeRoom(room: Room, volume: Int, on: Boolean) {
        val r = selectedRenderer ?: return
        viewModelScope.launch {
            // The rooms are refreshed whether or not the change worked.
            if (!snapcast.set(r, room, volume, on)) error = "Couldn't change ${room.name}."
            RefreshRoomsAction(this@MainViewModel).run()
        }
    }

    /**
     * A null volume keeps the room's current volume.
     */
    fun assignRoomToRenderer(room: Room, volume: Int?, on: Boolean) = changeRoom(room, volume ?: room.volume, on)

    // ── Modes and settings ──

    fun chooseReceiverMode(on: Boolean) { prefs.setReceiverOn(on); receiverMode = on }
    /**
     * Each toggle flips the state, then saves the new value.
     */
    fun toggleReceiverAlways() { receiverAlways = !receiverAlways; prefs.setReceiverAlways(receiverAlways) }
    fun toggleReceiverKeepScreenOn() { receiverKeepScreenOn = !receiverKeepScreenOn; prefs.setReceiverKeepScreenOn(receiverKeepScreenOn) }
    fun toggleRoomSpeaker() { roomSpeaker = !roomSpeaker; prefs.setRoomSpeaker(roomSpeaker) }
    /**
     * Also passed to PlaybackManager for playback that follows.
     */
    fun toggleReportPlays() { reportPlays = !reportPlays; prefs.setReportPlays(reportPlays); PlaybackManager.reportPlays = reportPlays }
    fun toggleQuiet() { quietOn = !quietOn; prefs.setQuietOn(quietOn) }
    fun toggleVpnGuard() { vpnGuardOn = !vpnGuardOn; prefs.setVpnGuardOn(vpnGuardOn) }
    /**
     * Stored trimmed.
     */
    fun chooseVpnTunnel(name: String) { vpnTunnel = name.trim(); prefs.setVpnTunnel(vpnTunnel) }

    fun chooseQuality(onWifi: Boolean, quality: StreamQuality) {
        prefs.setStreamQuality(onWifi, quality)
        if (onWifi) wifiQuality = quality else mobileQuality = quality
    }

    /**
     * Loudness and fade go to PlaybackManager together, each with the other's current value.
     */
    fun chooseLoudness(mode: RgMode) { prefs.setRgMode(mode); rgMode = mode; PlaybackManager.setSound(mode, fadeSeconds) }
    fun chooseFade(seconds: Int) { prefs.setFadeSeconds(seconds); fadeSeconds = seconds; PlaybackManager.setSound(rgMode, seconds) }
    /**
     * Quiet hours are given in minutes.
     */
    fun chooseQuietStart(minutes: Int) { prefs.setQuietStart(minutes); quietStart = minutes }
    fun chooseQuietEnd(minutes: Int) { prefs.setQuietEnd(minutes); quietEnd = minutes }
    fun chooseJwLanguage(code: String) { prefs.setJwLanguage(code); jwLanguage = code }

    /**
     * The name shown is read back from ReceiverService, not the typed text.
     */
    fun renameReceiver(name: String) {
        prefs.setReceiverName(name.trim())
        ReceiverService.nameChanged(application)
        receiverName = ReceiverService.receiverName(application)
    }

    /**
     * Measured on the IO dispatcher.
     */
    fun measureCache() { viewModelScope.launch(Dispatchers.IO) { cacheBytes = CacheSizeCalculator(this@MainViewModel).run() } }

    /** Forgets the radio directory's saved station lists, so the next look fetches them anew. */
    fun clearRadioCache() {
        viewModelScope.launch(Dispatchers.IO) {
            ClearRadioCache(this@MainViewModel).run()
            // Re-measured after clearing so the shown size is current.
            cacheBytes = CacheSizeCalculator(this@MainViewModel).run()
            showNotice("Radio lists cleared")
        }
    }

    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            ClearCacheAction(application).run()
            // Every section is unmarked, so each fetches again on its next ensureLoaded.
            loaded.clear()
            cacheBytes = CacheSizeCalculator(this@MainViewModel).run()
            showNotice("Cache cleared")
        }
    }
}

/*
 * Builds the Media3 browse tree for media browsers, maps string ids to MediaItems and turns
 * playable ids into track queues. Each id's prefix (album:, artist:, playlist:, genre:, station:,
 * song:{id}@{parent}) marks its kind, and children, playable and search all parse that same
 * scheme. A song id carries its parent, so playable can rebuild that parent's list. Radio rows
 * come from RadioBrowser and RadioFavorites without a server client, while every other branch
 * needs PlaybackManager.ensureClient and returns null or empty without one. Stations are
 * remembered only once a listing has returned them, and the artist list is cached for the life of
 * the instance.
 */
package app.lanlania.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.lanlania.data.Album
import app.lanlania.data.Artist
import app.lanlania.data.Playlist
import app.lanlania.data.RadioBrowser
import app.lanlania.data.RadioFavorites
import app.lanlania.data.RadioGenre
import app.lanlania.data.RadioStation
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import app.lanlania.data.RadioGenres
import app.lanlania.ui.ViewPrefs

/**
 * The media browse tree: root tabs (Albums, Artists, Playlists, Radio) whose children are
 * loaded one page at a time.
 */
class LibraryTree(private val context: Context) {

    private val radio = RadioBrowser(context)
    private val prefs = ViewPrefs(context)
    private val favoriteStations = RadioFavorites(context)

    // Stations seen so far, so selecting one can build its Track.
    private val stations = HashMap<String, RadioStation>()

    // Artists are fetched once as a whole list and then paged locally.
    private var artistCache: List<Artist>? = null

    fun rootItem(): MediaItem = folder(ROOT, "Lanlania", null, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    /**
     * Resolves only fixed ids; prefixed ids such as album: or station: fall through to null.
     */
    fun item(mediaId: String): MediaItem? = when {
        mediaId == ROOT -> rootItem()
        mediaId == "albums" -> tab("albums", "Albums")
        mediaId == "artists" -> tab("artists", "Artists")
        mediaId == "playlists" -> tab("playlists", "Playlists")
        mediaId == FAVORITES -> folder(FAVORITES, "Favorite songs", null, MediaMetadata.MEDIA_TYPE_PLAYLIST)
        mediaId == "radio" -> tab("radio", "Radio")
        else -> null
    }

    /** One page of [parentId], or null if the id is unknown/unreachable. */
    suspend fun children(parentId: String, page: Int, pageSize: Int): List<MediaItem>? {
        // The root ignores page and pageSize and always returns the same four tabs; the song
        // favorites folder is reached through Playlists, not here.
        if (parentId == ROOT) {
            return listOf(
                tab("albums", "Albums"),
                tab("artists", "Artists"),
                tab("playlists", "Playlists"),
                tab("radio", "Radio"),
            )
        }
        // Genre folders are not paged, and the favorites folder appears only while at least one
        // station is saved.
        if (parentId == "radio") {
            // Genre folders, preceded by the favorites folder when there are saved stations.
            val genres = RadioGenres.map { folder("genre:${it.name}", it.name, null, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS) }
            val favs = favoriteStations.load()
            return if (favs.isNotEmpty()) listOf(folder(RADIO_FAVORITES, "Favorites", null, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)) + genres else genres
        }
        // Saved stations are recorded in the stations map here, so playable can resolve them after
        // this listing.
        if (parentId == RADIO_FAVORITES) {
            val favs = favoriteStations.load()
            favs.forEach { stations[it.id] = it }
            return favs.map { stationItem(it) }
        }
        if (parentId.startsWith("genre:")) {
            // A genre name that matches no RadioGenres entry yields null, the same as an unknown
            // id.
            val genre = RadioGenres.firstOrNull { it.name == parentId.removePrefix("genre:") } ?: return null
            return stationsIn(genre).map { stationItem(it) }
        }

        // Every branch below needs a server client; the radio branches above work without one.
        val client = PlaybackManager.ensureClient() ?: return null
        // Rows per fetch: the requested page size, capped at MAX_PAGE.
        val size = pageSize.coerceIn(1, MAX_PAGE)
        // For example, page 2 with pageSize 500 gives size 100 and offset 200, and pageSize 0
        // becomes size 1.
        val offset = page * size

        // Albums are paged by the server through size and offset.
        if (parentId == "albums") return client.albums("alphabeticalByName", size, offset).map { albumItem(client, it) }
        if (parentId == "artists") {
            // The first artists request fetches the full list, and later pages slice the cached
            // copy, which this class never clears.
            val artists = artistCache ?: client.artists().also { artistCache = it }
            return artists.drop(offset).take(size).map { artistItem(client, it) }
        }
        if (parentId == "playlists") {
            // The favorite songs row comes first, followed by the server playlists; pages slice the whole list.
            return (listOf(checkNotNull(item(FAVORITES))) +
                    client.playlists().map { playlistItem(it) }).drop(offset).take(size)
        }
        // Albums of one artist are fetched whole, and one page is sliced from them.
        if (parentId.startsWith("artist:")) return client.artistAlbums(parentId.removePrefix("artist:")).drop(offset).take(size).map { albumItem(client, it) }
        // Song lists are fetched whole on every page request and then sliced.
        if (parentId == FAVORITES || parentId.startsWith("album:") || parentId.startsWith("playlist:")) {
            // Each song id embeds parentId, so starting playback from it can rebuild this same
            // list.
            return songsOf(client, parentId).drop(offset).take(size).map { songItem(client, it, parentId) }
        }
        return null
    }

    /**
     * Expand a playable id to the parent's full track list and the index to start on. Stations
     * are a single-track "queue".
     */
    suspend fun playable(mediaId: String): Pair<List<Track>, Int>? {
        // Only a station already returned by a favorites or genre listing can be found here; any
        // other station id gives null.
        if (mediaId.startsWith("station:")) {
            val station = stations[mediaId.removePrefix("station:")] ?: return null
            return listOf(station.toTrack()) to 0
        }
        val client = PlaybackManager.ensureClient() ?: return null
        return when {
            // song:{id}@{parentId} → the parent's queue, starting at this track.
            mediaId.startsWith("song:") -> {
                // For "song:42@album:7", songId is "42" and parent is "album:7"; both splits use
                // the first '@'.
                val songId = mediaId.removePrefix("song:").substringBefore('@')
                val parent = mediaId.substringAfter('@', "")
                // A song id with no '@' gets an empty parent and is rejected.
                if (parent.isEmpty()) return null
                // The parent is fetched again, so if the track is no longer in it, indexOfFirst
                // gives -1 and the result is null.
                val queue = songsOf(client, parent)
                val index = queue.indexOfFirst { it.id == songId }
                if (index >= 0) queue to index else null
            }
            // A folder id plays from its first track, and an empty list yields null rather than an
            // empty queue.
            mediaId == FAVORITES || mediaId.startsWith("album:") || mediaId.startsWith("playlist:") ->
                songsOf(client, mediaId).takeIf { it.isNotEmpty() }?.let { it to 0 }
            else -> null
        }
    }

    /** A search result as a queue: songs first, else the first matching album's tracks. */
    suspend fun playSearch(query: String): Pair<List<Track>, Int>? {
        val client = PlaybackManager.ensureClient() ?: return null
        val results = client.search(query)
        // Matching songs win outright, and albums are used only when the search finds no tracks.
        if (results.tracks.isNotEmpty()) return results.tracks to 0
        val album = results.albums.firstOrNull() ?: return null
        // Only the first matching album is tried, and it yields null when it has no tracks.
        return client.tracks(album.id).takeIf { it.isNotEmpty() }?.let { it to 0 }
    }

    /** Search songs + albums. */
    suspend fun search(query: String): List<MediaItem> {
        val client = PlaybackManager.ensureClient() ?: return emptyList()
        val results = client.search(query)
        // Using the query as the parent lets playable run the same search again to rebuild the
        // queue.
        val parent = "search:$query"
        return results.tracks.map { songItem(client, it, parent) } + results.albums.map { albumItem(client, it) }
    }

    /** Every playable track under a song's parent (favorites/album/playlist/search). */
    private suspend fun songsOf(client: SubsonicClient, parent: String): List<Track> = when {
        // Favorite songs are the server's starred songs.
        parent == FAVORITES -> client.starred().songs
        parent.startsWith("album:") -> client.tracks(parent.removePrefix("album:"))
        parent.startsWith("playlist:") -> client.playlistTracks(parent.removePrefix("playlist:"))
        // A search parent runs the query again, so the result reflects the server at play time.
        parent.startsWith("search:") -> client.search(parent.removePrefix("search:")).tracks
        else -> emptyList()
    }

    /** Station rows for one genre, honoring the saved country. */
    private suspend fun stationsIn(genre: RadioGenre): List<RadioStation> {
        // Results depend on the country saved in prefs, so changing it changes later listings.
        val result = radio.stations(genre, prefs.radioCountry())
        // Each station is recorded by id, and a later entry with the same id replaces the earlier
        // one.
        result.forEach { stations[it.id] = it }
        return result
    }

    private fun tab(id: String, title: String) =
        folder(id, title, null, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    /**
     * Every folder is browsable and never playable, and artwork is optional.
     */
    private fun folder(id: String, title: String, subtitle: String?, type: Int, artwork: String? = null): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setArtworkUri(artwork?.let { Uri.parse(it) })
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(type)
                    .build(),
            )
            .build()

    /**
     * Album art is requested from the client at size 300, and an album without coverArt gets no
     * artwork.
     */
    private fun albumItem(client: SubsonicClient, album: Album): MediaItem =
        folder(
            id = "album:${album.id}",
            title = album.name,
            subtitle = album.artist,
            type = MediaMetadata.MEDIA_TYPE_ALBUM,
            artwork = album.coverArt?.let { client.coverArtUrl(it, 300) },
        )

    /**
     * The subtitle uses the singular only when the count is exactly 1, so 0 reads "0 albums".
     */
    private fun artistItem(client: SubsonicClient, artist: Artist): MediaItem =
        folder(
            id = "artist:${artist.id}",
            title = artist.name,
            subtitle = if (artist.albumCount == 1) "1 album" else "${artist.albumCount} albums",
            type = MediaMetadata.MEDIA_TYPE_ARTIST,
            artwork = artist.coverArt?.let { client.coverArtUrl(it, 300) },
        )

    /**
     * Playlists get no artwork, and the subtitle always says "songs", even for a count of 1.
     */
    private fun playlistItem(playlist: Playlist): MediaItem =
        folder(
            id = "playlist:${playlist.id}",
            title = playlist.name,
            subtitle = "${playlist.songCount} songs",
            type = MediaMetadata.MEDIA_TYPE_PLAYLIST,
        )

    /**
     * The id takes the form song:{trackId}@{parent}; playable splits it at the first '@' to find
     * the queue.
     */
    private fun songItem(client: SubsonicClient, track: Track, parent: String): MediaItem =
        MediaItem.Builder()
            .setMediaId("song:${track.id}@$parent")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .setAlbumTitle(track.album)
                    .setArtworkUri(track.coverArt?.let { Uri.parse(client.coverArtUrl(it, 300)) })
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build(),
            )
            .build()

    /**
     * A station id holds only its station id, so playing it depends on the stations map, not on a
     * server call.
     */
    private fun stationItem(station: RadioStation): MediaItem =
        MediaItem.Builder()
            .setMediaId("station:${station.id}")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setSubtitle(station.format)
                    .setArtworkUri(station.artworkUrl?.let { Uri.parse(it) })
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build(),
            )
            .build()

    /**
     * These ids share one namespace with the prefixed ids, so a new fixed id must not clash with
     * any prefix.
     */
    companion object {
        const val ROOT = "root"
        const val FAVORITES = "favorites"
        const val RADIO_FAVORITES = "radiofavs"

        // Cap on the rows of any single fetch.
        private const val MAX_PAGE = 100
    }
}

package app.lanlania.player

import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random

/**
 * Fuzzy radio: keeps the queue topped up with an endless "drift" that hops artist to artist
 * along the FuzzyLinks graph. Each hop is rolled 50/50: half the time you stay with something
 * similar to what's playing, half the time you follow a fuzzy link to a different artist.
 * It tops the queue up a few tracks at a time, and artists heard in the last few hops are
 * avoided where possible so it actually wanders.
 */
object FuzzyRadio {
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private val _trail = MutableStateFlow<List<String>>(emptyList())
    /** The artists the drift has actually been on, updating as the song changes. */
    val trail: StateFlow<List<String>> = _trail.asStateFlow()

    private var job: Job? = null

    fun start(seed: Track) {
        val client = PlaybackManager.client ?: return
        // Cancels any running drift first so only one job ever feeds the queue.
        stop()
        _active.value = true
        _trail.value = listOf(seed.artist.ifBlank { "this song" })
        job = PlaybackManager.scope.launch { run(client, seed) }
    }

    fun stop() {
        job?.cancel(); job = null
        _active.value = false
    }

    private suspend fun run(client: SubsonicClient, seed: Track) = coroutineScope {
        // The seed's id starts in the set so it is never queued again.
        val queued = HashSet<String>().apply { add(seed.id) }
        val recent = ArrayDeque<String>().apply { add(key(seed.artist)) }
        var last = seed

        // record the actually playing song's artist into the trail as the song changes
        launch {
            while (isActive) {
                val playingArtist = PlaybackManager.player.value?.currentMediaItem?.mediaId
                    ?.let { PlaybackManager.track(it)?.artist }
                // An entry is added only when the artist differs from the last one in the trail,
                // so consecutive songs by one artist add a single entry.
                if (!playingArtist.isNullOrBlank() && key(playingArtist) != key(_trail.value.lastOrNull() ?: "")) {
                    // The trail is capped at the 15 most recent artists.
                    _trail.value = (_trail.value + playingArtist).takeLast(15)
                }
                delay(1000)
            }
        }

        while (isActive) {
            val p = PlaybackManager.player.value
            // no player or an empty queue counts as plenty left, so it never tops up
            val remaining = if (p == null || p.mediaItemCount == 0) Int.MAX_VALUE
                            else p.mediaItemCount - p.currentMediaItemIndex - 1
            if (remaining < 2) {
                // Any failure while building a batch counts as an empty batch, so the loop backs
                // off 10 seconds instead of ending the drift.
                val batch = runCatching { nextBatch(client, last, queued, recent) }.getOrDefault(emptyList())
                if (batch.isNotEmpty()) {
                    batch.forEach { queued.add(it.id) }
                    // The first track's artist stands for the whole hop in the recent-artist
                    // window.
                    recent.addLast(key(batch.first().artist))
                    while (recent.size > 6) recent.removeFirst()   // forget artists older than 6 hops (no tight A↔B loop)
                    PlaybackManager.addToQueue(batch)
                    // The next hop starts from the last queued track, not the one playing.
                    last = batch.last()
                } else {
                    delay(10_000)   // nothing found; back off before trying again
                }
            }
            delay(3_000)
        }
    }

    /**
     * One hop. One coin flip:
     *  - heads && an unheard fuzzy link exists → follow an artist link to a *different* artist,
     *  - otherwise (or if that artist yields nothing) → stay with tracks similar to the last one,
     *    picking one artist at random from them.
     * Artists heard in the last few hops are excluded where possible.
     */
    private suspend fun nextBatch(
        client: SubsonicClient, last: Track, queued: Set<String>, recent: Collection<String>,
    ): List<Track> {
        val curArtist = ArtistRef(last.artistId, last.artist)
        val links = FuzzyLinks.linkedTo(curArtist).filter { key(it.name) !in recent }

        if (links.isNotEmpty() && Random.nextInt(100) < 50) {
            val target = links.random()
            val songs = songsBy(client, target, queued)
            if (songs.isNotEmpty()) return songs
        }

        // stay on vibe: similar track, prefer an artist we haven't heard recently
        val pool = client.similarSongs(last.id, 40).filter { it.id !in queued }
        // If every similar track is by a recent artist, the recent filter is dropped.
        val stay = pool.filter { key(it.artist) !in recent }.ifEmpty { pool }
        if (stay.isNotEmpty()) {
            // Picking a random track's artist makes artists with more tracks in the pool likelier.
            val top = key(stay.random().artist)
            return stay.filter { key(it.artist) == top }.shuffled().take(3)
        }

        // fallback: an unheard linked artist, else an unheard similar artist
        val target = links.firstOrNull()
            ?: client.similarArtists(last.artistId).firstOrNull { key(it.name) !in recent }
                ?.let { ArtistRef(it.id, it.name) }
            ?: return emptyList()
        return songsBy(client, target, queued)
    }

    /** Up to three unqueued songs from two of an artist's albums picked at random. */
    private suspend fun songsBy(client: SubsonicClient, artist: ArtistRef, queued: Set<String>): List<Track> {
        // Without an artist id no albums can be looked up.
        if (artist.id.isBlank()) return emptyList()
        val albums = client.artistAlbums(artist.id).shuffled().take(2)
        return albums.flatMap { client.tracks(it.id) }.filter { it.id !in queued }.shuffled().take(3)
    }
}

/** Artist names compared loosely: trimmed and folded to lower case. */
internal fun key(name: String) = name.trim().lowercase()

/**
 * Ids decide only when both sides have one; otherwise names compare loosely.
 */
internal fun sameAs(a: ArtistRef, b: ArtistRef) =
    if (a.id.isNotBlank() && b.id.isNotBlank()) a.id == b.id else key(a.name) == key(b.name)

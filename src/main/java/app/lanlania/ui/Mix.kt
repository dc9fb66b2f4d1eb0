package app.lanlania.ui

import app.lanlania.data.Track

// "Mixes" — smart, client-side playlists generated from your own library. Each mix is
// an (id, title, description, pre-sorted song list) built locally from the given
// tracks — no server calls.
//
// Every mix starts from the library minus radio streams (!isRadio) and adds one
// selection rule:
//
//   • 🆕 Recently added — tracks sorted by `created`, newest first, top 100.
//   • 🕒 Recently played — tracks that have a `played` timestamp, most-recently-played
//         first, top 100.
//   • 🔥 Most played — tracks with a play count > 0, highest count first, top 100.
//   • 🌱 Never played — tracks with no play count and no played timestamp, shuffled,
//         top 150.
//   • 🎲 Random mix — a reshuffle of the whole library, top 100.
//   • 🎻 Long pieces — tracks at least 10 minutes long, longest first, top 150.
//   • 💿 Decade buckets — newest decade first, decades with ≥30 songs only,
//         shuffled inside the decade, top 150 each.
//
// Mixes that end up without songs are left out.

// Size of the sorted mixes and the random mix.
internal const val MIX_SIZE = 100

// Decade mixes take up to this many songs, and only decades with at least
// DECADE_MIX_MIN_SONGS songs get one.
internal const val DECADE_MIX_SIZE = 150
/**
 * A decade with 29 songs gets no mix; one with 30 gets a mix of all 30, and larger decades are
 * capped at DECADE_MIX_SIZE.
 */
internal const val DECADE_MIX_MIN_SONGS = 30
// Long pieces: anything ≥10 min.
internal const val LONG_PIECE_MIN_SECONDS = 600
/**
 * Separate from MIX_SIZE: long pieces take up to 150, sorted mixes 100.
 */
internal const val LONG_PIECES_MIX_SIZE = 150

/**
 * Ids are fixed strings, except decade mixes, which embed the decade, e.g. "decade-1990" titled "💿
 * 1990s".
 */
data class Mix(
    val id: String,
    val title: String,
    val description: String,
    /** The mix's songs, already ordered (a mix may shuffle before taking its slice). */
    val songs: List<Track>,
)

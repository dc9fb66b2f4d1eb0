package app.lanlania.ui

import app.lanlania.data.Track
import java.util.Random

/**
 * Build the generated mixes from the library, in display order. Mixes with no
 * songs are dropped so the UI never shows an empty card.
 */
fun buildMixes(songs: List<Track>): List<Mix> {
    // Music only: radio streams never go into a mix.
    val music = songs.filter { !it.isRadio }
    // Seeded per half hour, so the shuffled mixes stay the same within that window.
    val random = Random(System.currentTimeMillis() / 1_800_000L)
    // The order of add calls below is the display order.
    val mixes = ArrayList<Mix>()

    // Drops empty selections, so a library of only radio streams yields an empty list.
    fun add(id: String, title: String, description: String, picked: List<Track>) {
        if (picked.isNotEmpty()) mixes.add(Mix(id, title, description, picked))
    }

    // ── 🆕 Recently added ───────────────────────────────────────────────
    // `created` is an ISO-ish timestamp sorted lexicographically. Songs without
    // one sort last.
    add(
        "recently-added",
        "🆕 Recently added",
        "The newest songs in your library.",
        music.sortedByDescending { it.created.orEmpty() }.take(MIX_SIZE),
    )

    // ── 🕒 Recently played ──────────────────────────────────────────────────────────
    // Only tracks with a play timestamp, newest plays first.
    add(
        "recently-played",
        "🕒 Recently played",
        "What you listened to last.",
        music.filter { !it.played.isNullOrEmpty() }.sortedByDescending { it.played }.take(MIX_SIZE),
    )

    // ── 🔥 Most played ──────────────────────────────────────────────────────────────
    add(
        "most-played",
        "🔥 Most played",
        "The songs you come back to most.",
        music.filter { it.playCount > 0 }.sortedByDescending { it.playCount }.take(MIX_SIZE),
    )

    // ── 🌱 Never played ─────────────────────────────────────────────────────────────
    // No play count AND no last-played stamp.
    add(
        "never-played",
        "🌱 Never played",
        "Songs you haven't listened to yet, in a random order.",
        music.filter { it.playCount == 0 && it.played.isNullOrEmpty() }.shuffled(random).take(150),
    )

    // ── 🎲 Random mix ───────────────────────────────────────────────────────────────
    add(
        "random",
        "🎲 Random mix",
        "A fresh mix from your whole library.",
        music.shuffled(random).take(MIX_SIZE),
    )

    // ── 🎻 Long pieces ──────────────────────────────────────────────────────────────
    add(
        "long-pieces",
        "🎻 Long pieces",
        "Songs over ten minutes: symphonies, suites and long tracks.",
        music.filter { it.duration >= LONG_PIECE_MIN_SECONDS }
            .sortedByDescending { it.duration }
            .take(LONG_PIECES_MIX_SIZE),
    )

    // ── 💿 Decades ─────────────────────────────────────────────────────────────────
    // Newest decade first; only years 1900–2099 count.
    music.filter { it.year in 1900 until 2100 }
        .groupBy { it.year / 10 * 10 }
        .toSortedMap(compareByDescending<Int> { it })
        .forEach { (decade, decadeSongs) ->
            if (decadeSongs.size >= DECADE_MIX_MIN_SONGS) {
                // Decades come from integer division: 1987 / 10 * 10 = 1980.
                add(
                    "decade-$decade",
                    "💿 ${decade}s",
                    "Songs from the ${decade}s, shuffled.",
                    decadeSongs.shuffled(random).take(DECADE_MIX_SIZE),
                )
            }
        }

    // All shuffles draw from one Random in sequence, so each shuffled mix depends on the shuffles
    // before it. Adding, removing or reordering one changes the later ones even within the same
    // half hour.
    return mixes
}

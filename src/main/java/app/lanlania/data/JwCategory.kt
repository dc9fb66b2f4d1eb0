/*
 * Fixed set of categories, each pairing a lookup key with a title, playback hint, mixed flag and
 * emoji.
 */
package app.lanlania.data

/**
 * In every entry the hint agrees with mixed: true reads "Mixed, on repeat", false reads "In
 * order".
 */
enum class JwCategory(val key: String, val title: String, val hint: String, val mixed: Boolean, val emoji: String) {
    Kids("AudioChildrenSongs", "Kids", "In order", false, "\uD83E\uDDD2"),
    Original("AudioOriginalSongs", "Original songs", "Mixed, on repeat", true, "\uD83C\uDFB5"),
    Vocals("SJJChorus", "Vocals", "Mixed, on repeat", true, "\uD83C\uDFA4"),
    International("AudioInternationalMusic", "International music", "Mixed, on repeat", true, "\uD83C\uDF0D"),
    Dramas("Dramas", "Dramas", "In order", false, "\uD83C\uDFAD"),
}

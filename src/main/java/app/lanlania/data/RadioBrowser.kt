package app.lanlania.data

import java.util.Locale

/** Station-id prefix for radio tracks. */
const val RADIO_ID_PREFIX = "radio:"

/** All-countries target. */
const val WORLDWIDE = ""

/**
 * Each entry pairs a label with a lowercase search term. The optional list adds other spellings
 * and Dutch or French terms.
 */
val RadioGenres: List<RadioGenre> = listOf(
    RadioGenre("All stations", ""),
    RadioGenre("Pop", "pop", listOf("hits", "top 40")),
    RadioGenre("Rock", "rock"),
    RadioGenre("Classical", "classical", listOf("klassiek", "classique")),
    RadioGenre("Jazz", "jazz"),
    RadioGenre("Electronic", "electronic", listOf("electro", "techno", "house")),
    RadioGenre("Dance", "dance", listOf("club")),
    RadioGenre("Hip hop", "hip hop", listOf("hiphop", "rap")),
    RadioGenre("R&B", "r&b", listOf("rnb")),
    RadioGenre("Soul", "soul"),
    RadioGenre("Blues", "blues"),
    RadioGenre("Country", "country"),
    RadioGenre("Folk", "folk"),
    RadioGenre("Reggae", "reggae"),
    RadioGenre("Metal", "metal"),
    RadioGenre("Alternative", "alternative"),
    RadioGenre("Indie", "indie"),
    RadioGenre("Latin", "latin"),
    RadioGenre("World", "world"),
    RadioGenre("Ambient", "ambient"),
    RadioGenre("Lounge", "lounge"),
    RadioGenre("Chillout", "chill"),
    RadioGenre("Easy listening", "easy listening", listOf("adult contemporary")),
    RadioGenre("Oldies", "oldies", listOf("golden", "classic hits")),
    RadioGenre("70s", "70s"),
    RadioGenre("80s", "80s"),
    RadioGenre("90s", "90s"),
    RadioGenre("Christian", "christian", listOf("christelijk", "chrétien")),
    RadioGenre("Gospel", "gospel"),
    RadioGenre("News", "news", listOf("nieuws", "actualit", "information")),
    RadioGenre("Talk", "talk", listOf("praat", "parole")),
    RadioGenre("Sports", "sport", listOf("voetbal", "football")),
    RadioGenre("Public radio", "public radio", listOf("openbare", "publieke")),
    RadioGenre("Kids", "kids", listOf("kinder", "jeugd", "enfants"))
)

fun countryName(code: String): String {
    // This is checked first because WORLDWIDE is not a country code and has no display name of its
    // own.
    if (code == WORLDWIDE) return "Worldwide"
    // This names the country in the device's language, so "DE" reads "Germany" under English. A
    // blank result falls back to the raw code.
    val name = Locale("", code).getDisplayCountry(Locale.getDefault())
    return name.ifBlank { code }
}

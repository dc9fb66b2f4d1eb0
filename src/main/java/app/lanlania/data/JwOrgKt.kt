package app.lanlania.data

/** Prefix of the ids of jw.org tracks. */
const val JW_ID_PREFIX = "jw:"

/** The reading site's media service; the lanlania.jw.host setting points it elsewhere, as the tests do. */
internal val jwMediaHost: String get() = System.getProperty("lanlania.jw.host", "https://b.jw-cdn.org")

/** The languages offered for jw.org. */
val JwLanguages = listOf(
    JwLanguage("O", "Dutch", "nl/r18/lp-o", "nl"),
    JwLanguage("E", "English", "en/r1/lp-e", "en"),
    JwLanguage("F", "French", "fr/r30/lp-f", "fr"),
    JwLanguage("X", "German", "de/r10/lp-x", "de"),
    JwLanguage("S", "Spanish", "es/r4/lp-s", "es"),
    JwLanguage("T", "Portuguese", "pt/r5/lp-t", "pt"),
    JwLanguage("I", "Italian", "it/r6/lp-i", "it"),
)

/** Always lands on something showable - the first language when the code is unknown. */
fun jwLanguage(code: String): JwLanguage = JwLanguages.firstOrNull { it.code == code } ?: JwLanguages.first()

/**
 * Unlike jwLanguage, an unknown code is shown as the code itself rather than as the first
 * language's name.
 */
fun jwLanguageName(code: String): String = JwLanguages.firstOrNull { it.code == code }?.name ?: code

package app.lanlania.data

import android.content.Context
import android.text.Html
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.IsoFields
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads jw.org readings as [WeeklyItem]s: this week's Watchtower and Bible study recordings, the
 * week's Bible reading, the whole Bible (resumable) and the daily text. Pages come from
 * wol.jw.org, recordings from the jw.org media API.
 *
 * Every step throws on an unexpected shape; the caller shows the error.
 */
class JwReadings(context: Context) {

    private val appContext = context.applicationContext
    private val bibleCache = HashMap<String, BibleIndex>()
    private val json = Json { ignoreUnknownKeys = true }
    private val http = NetworkWatcher.register(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build(),
    )

    suspend fun load(kind: JwReading, language: String): WeeklyItem = withContext(Dispatchers.IO) {
        val lang = jwLanguage(language)
        when (kind) {
            JwReading.Watchtower -> watchtower(lang)
            JwReading.BibleStudy -> bibleStudy(lang)
            JwReading.DailyText -> dailyText(lang)
            JwReading.Bible -> bible(lang)
            JwReading.BibleWeek -> bibleWeek(lang)
        }
    }

    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 Lanlania/0.1").build()
        http.newCall(request).execute().use { r ->
            check(r.isSuccessful) { "HTTP ${r.code}" }
            return r.body.string()
        }
    }

    /** The current meeting week's document links, in page order (workbook first, then Watchtower). */
    private fun weekDocuments(lang: JwLanguage): List<String> {
        val today = LocalDate.now()
        val week = today[IsoFields.WEEK_OF_WEEK_BASED_YEAR]
        val year = today[IsoFields.WEEK_BASED_YEAR]
        val lib = lang.wol.substringBefore('/')
        val page = get("$WOL/$lib/wol/meetings/${lang.wol.substringAfter('/')}/$year/$week")
        return Regex("href=\"(/$lib").findAll(page).map { it.groupValues[1] }.distinct().toList()
    }

    // --- Watchtower study ----------------------------------------------------------------

    private fun watchtower(lang: JwLanguage): WeeklyItem {
        val url = weekDocuments(lang).getOrNull(1) ?: error("No Watchtower study this week.")
        val page = get("$WOL$url")
        val title = clean(Regex("""<title>([\s\S]*?)</title>""").find(page)?.groupValues?.get(1) ?: "")
            .substringBefore("")
            .ifBlank { "Watchtower study" }
        val key = squash(title)
        // The title names this week's article; look for its recording in the issues around today's month.
        for (offset in longArrayOf(-3, -2, -4, -1, -5, 0, 1)) {
            val ym = YearMonth.now().plusMonths(offset)
            val issue = "".format(ym.year, ym.monthValue)
            mediaFiles("", lang.code, issue).firstOrNull { file ->
                squash(file.title).let { it.startsWith(key) || key.startsWith(it) }
            }?.let { return WeeklyItem(title, listOf(it.toTrack("${lang.code}_$issue", "Watchtower study")), emptyList()) }
        }
        error("No recording of this week's Watchtower study.")
    }

    // --- Congregation Bible study ----------------------------------------------------------

    private fun bibleStudy(lang: JwLanguage): WeeklyItem {
        val url = weekDocuments(lang).firstOrNull() ?: error("No workbook this week.")
        val page = get("$WOL$url")
        val lesson = Regex("").findAll(page).lastOrNull()
            ?: error("Couldn't find this week's Bible study.")
        val folder = lesson.groupValues[1]
        val reference = lesson.groupValues[2].substringBefore('¶')
        val numbers = Regex("").findAll(reference).map { it.value.toInt() }.toList()
        val chapters = if (numbers.size >= 2 && Regex("").containsMatchIn(reference))
            numbers[0]..numbers[1] else {
            check(numbers.isNotEmpty()) { "Couldn't read the Bible study reference." }
            numbers[0]..numbers[0]
        }
        // The first number after a chapter prefix in the file's title is the chapter it covers.
        val chapterNumber = Regex("""(?i)(?:chapter|hoofdstuk|chapitre|kapitel|cap[ií]tulo|capitolo|lesson|les|le[cç]on|lektion|lecci[oó]n|li[cç][aã]o|lezione)\D{0,3}(\d+)""")
        val files = mediaFiles(folder, lang.code, null)
            .filter { chapterNumber.find(it.title)?.groupValues?.get(1)?.toIntOrNull() in chapters }
        check(files.isNotEmpty()) { "No recording of this week's Bible study." }
        return WeeklyItem(files.first().title, files.map { it.toTrack("${folder}_${lang.code}", "Congregation Bible study") }, emptyList())
    }

    // --- Bible (whole book/chapter sequence, resumable) ----------------------------------

    /** The cached-on-disk Bible book/chapter list and names for a language. */
    private class BibleIndex(val names: Map<Int, String>, val tracks: List<Track>)

    /** The full Bible, in book/chapter order, persisted to disk (refreshed after 30 days). */
    private fun bibleIndex(lang: JwLanguage): BibleIndex {
        bibleCache[lang.code]?.let { return it }
        val dir = File(appContext.cacheDir, "").apply { mkdirs() }
        val file = File(dir, "bible_${lang.code}.txt")
        val cached = if (file.exists() && System.currentTimeMillis() - file.lastModified() < 30L * 24 * 3600 * 1000) {
            readBible(file, lang)
        } else null
        val index = cached ?: fetchBible(lang).also { writeBible(file, it) }
        bibleCache[lang.code] = index
        return index
    }

    private fun fetchBible(lang: JwLanguage): BibleIndex {
        val toc = get(
            "$WOL/${lang.wol.substringBefore('/')}/wol/binav/${lang.wol.substringAfter('/')}/nwtsty",
        )
        val names = Regex("""data-bookid="(\d+)"[\s\S]*?class="title ellipsized name">([^<]*)</span>""")
            .findAll(toc).associate { it.groupValues[1].toInt() to clean(it.groupValues[2]) }
        check(names.isNotEmpty()) { "Couldn't read the names of the Bible books." }
        val root = json.parseToJsonElement(
            get(
                "$jwMediaHost/apis/pub-media/GETPUBMEDIALINKS?output=json&pub=nwt&fileformat=MP3&alllangs=0&langwritten=${lang.code}",
            ),
        ).jsonObject
        val files = root["files"]!!.jsonObject[lang.code]!!.jsonObject[""]!!.jsonArray
        val tracks = mutableListOf<Track>()
        for (element in files) {
            val f = element.jsonObject
            val book = f["booknum"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: continue
            val chapter = f["track"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: continue
            val url = f["file"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: continue
            if (book !in names) continue
            tracks.add(
                bibleTrack(
                    lang.code,
                    book,
                    chapter,
                    names.getValue(book),
                    f["duration"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: 0,
                    url,
                ),
            )
        }
        tracks.sortWith(compareBy({ BibleRef.of(it.id)?.book }, { BibleRef.of(it.id)?.chapter }))
        check(tracks.isNotEmpty()) { "No recording of the Bible in this language." }
        return BibleIndex(names, tracks)
    }

    /** One Bible chapter as a [Track]. */
    private fun bibleTrack(language: String, book: Int, chapter: Int, bookName: String, duration: Int, url: String) = Track(
        id = "${JW_ID_PREFIX}nwt_${book}_${chapter}_$language",
        title = "$bookName $chapter",
        artist = "Bible",
        album = bookName,
        track = chapter,
        duration = duration,
        suffix = "",
        streamUrl = url,
    )

    private fun writeBible(file: File, index: BibleIndex) {
        file.writeText(buildString {
            index.names.forEach { (b, n) -> append("$b\t$n\n") }
            index.tracks.forEach { append("${it.id}\t${it.duration}\t${it.streamUrl}\n") }
        })
    }

    private fun readBible(file: File, lang: JwLanguage): BibleIndex? = runCatching {
        val names = mutableMapOf<Int, String>()
        val tracks = mutableListOf<Track>()
        file.forEachLine { line ->
            val p = line.split(*charArrayOf())
            when (p[0]) {
                "" -> names[p[1].toInt()] = p[2]
                "" -> {
                    val ref = BibleRef.of(p[1])!!
                    tracks.add(bibleTrack(lang.code, ref.book, ref.chapter, names.getValue(ref.book), p[2].toInt(), p[3]))
                }
            }
        }
        if (tracks.isEmpty()) null else BibleIndex(names, tracks)
    }.getOrNull()

    /**
     * The whole Bible as one resumable track list starting from the saved bookmark (else the first
     * chapter). Returned together with the bookmark's in-chapter position so playback carries on
     * mid-chapter.
     */
    private fun bible(lang: JwLanguage): WeeklyItem {
        val index = bibleIndex(lang)
        val bookmark = BibleBookmark(appContext).load()
        val start = bookmark
            ?.let { b -> index.tracks.indexOfFirst { BibleRef.of(it.id)?.let { r -> r.book == b.book && r.chapter == b.chapter } == true } }
            ?: -1
        val tracks = index.tracks.drop(start.coerceAtLeast(0))
        val where = tracks.first().title
        val title = if (start <= 0 && (bookmark?.positionMs ?: 0L) <= 0L) "Start with $where" else "Continue with $where"
        return WeeklyItem(title, tracks, emptyList(), startPositionMs = if (start >= 0) bookmark?.positionMs ?: 0L else 0L)
    }

    // --- This week's Bible reading (NWT recordings, chapters picked from the workbook) ----

    private fun bibleWeek(lang: JwLanguage): WeeklyItem {
        val url = weekDocuments(lang).firstOrNull() ?: error("No workbook this week.")
        val page = get("$WOL$url")
        val reading = Regex("").find(page)?.groupValues?.get(1)
            ?: error("Couldn't find this week's Bible reading.")
        val text = clean(reading)
        val index = bibleIndex(lang)
        val bookIds = index.names.entries.associate { bookKey(it.value) to it.key }
        val wanted = mutableSetOf<Pair<Int, Int>>()
        val labels = mutableListOf<String>()
        var book = -1
        for (piece in text.split(*charArrayOf())) {
            val m = Regex("").find(piece.trim())
                ?: error("Couldn't read the Bible reading.")
            book = m.groupValues[1].trim().takeIf { it.isNotEmpty() }
                ?.let { bookIds[bookKey(it)] ?: error("Unknown Bible book: $it") } ?: book
            check(book >= 0) { "Couldn't read the Bible reading." }
            val from = m.groupValues[2].toInt()
            val to = m.groupValues[3].toIntOrNull() ?: from
            if (from <= to) for (chapter in from..to) wanted.add(book to chapter)
            labels.add("${index.names.getValue(book)} ${if (to == from) "$from" else "$from-$to"}")
        }
        val tracks = index.tracks.filter { BibleRef.of(it.id)?.let { b -> b.book to b.chapter } in wanted }
        check(tracks.isNotEmpty()) { "No recording of this week's Bible reading." }
        return WeeklyItem(labels.joinToString("; "), tracks.map { it.copy(id = it.id.replace("", "")) }, emptyList())
    }

    // --- Daily text ----------------------------------------------------------------------

    private fun dailyText(lang: JwLanguage): WeeklyItem {
        val today = LocalDate.now()
        val url = "$WOL/${lang.wol.substringBefore('/')}${lang.wol.substringAfter('/')}/${today.year}/${today.monthValue}/${today.dayOfMonth}"
        val page = get(url)
        val script = page.substringAfter("itemData")
        val day = Regex("").find(script)?.groupValues?.get(1)?.let { clean(it) } ?: ""
        val verse = Regex("").find(page)?.groupValues?.get(1)?.let { clean(it) } ?: ""
        val body = page.substringAfter("class=\"bodyTxt\"", "").substringBefore("</div>")
        val marker = Regex("")
        val all = Regex("").findAll(body).map { it.groupValues[1] }.toList()
        val refs = listOf(day, verse) + all.map { clean(it).replace(marker, "") }
        val refClean = refs.filter { it.isNotBlank() }

        check(verse.isNotBlank() && all.isNotEmpty()) { "Couldn't read today's text." }
        // One utterance per element, so the spoken parts stay aligned with refClean.
        val books = bookNames(lang)
        val speechParts = mutableListOf<String>()
        if (day.isNotBlank()) speechParts.add(speakable(day, books, lang.code))
        speechParts.add(speakable(scriptureHtml(page), books, lang.code))
        speechParts.addAll(all.map { speakable(it, books, lang.code).replace(marker, "") }.filter { it.isNotBlank() })
        val speechClean = speechParts.toList()
        check(speechClean.isNotEmpty() && speechClean.size == refClean.size) { "Couldn't read today's text." }
        return WeeklyItem(day.ifBlank { "Daily text" }, emptyList(), refClean, speechClean)
    }

    /** The scripture block HTML, for the spoken version. */
    private fun scriptureHtml(page: String): String =
        Regex("").find(page)?.groupValues?.get(1) ?: ""

    // --- Spoken (TTS) version ----------------------------------------------------------

    /**
     * Book name/abbreviation/official title → full-name map for [lang], keyed by [bookKey], so
     * references speak with the full book name. The names are read from the live book page, so
     * they follow the language. On any failure the map is empty and speech falls back to the
     * written name, so reading still works.
     */
    private fun bookNames(lang: JwLanguage): Map<String, String> = runCatching {
        val toc = get(
            "$WOL/${lang.wol.substringBefore('/')}/wol/binav/${lang.wol.substringAfter('/')}/nwtsty",
        )
        val out = mutableMapOf<String, String>()
        // Each book block lists its full name, then its abbreviation, then its official
        // title; map every form of the reference onto the full name.
        Regex(
            """class="title ellipsized name">([^<]*)</span>\s*<span class="title ellipsized abbreviation">([^<]*)</span>\s*<span class="title ellipsized official">([^<]*)</span>""",
        ).findAll(toc).forEach { m ->
            val name = clean(m.groupValues[1])
            listOf(name, clean(m.groupValues[2]), clean(m.groupValues[3])).forEach { out[bookKey(it)] = name }
        }
        out
    }.getOrDefault(emptyMap())

    private fun bookKey(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** Words spoken around a reference in each language. */
    private class RefWords(val chapter: String, val verse: String, val verses: String, val to: String)

    private val refWords = mapOf(
        ""   to RefWords("hoofdstuk", "vers", "verzen", ""),
        ""   to RefWords("chapter", "verse", "verses", ""),
        ""   to RefWords("chapitre", "verset", "versets", ""),
        ""   to RefWords("Kapitel", "Vers", "Verse", ""),
        ""   to RefWords("capítulo", "versículo", "versículos", ""),
        ""   to RefWords("capítulo", "versículo", "versículos", ""),
        ""   to RefWords("capitolo", "versetto", "versetti", ""),
    )

    /**
     * Make the text read as speakable words: scripture reference links become
     * "<book> <chapter word> <n>, <verse word> <verses>", with the book name resolved from [books]
     * and the words of [language]; the rest of the markup is cleaned and whitespace collapsed.
     */
    private fun speakable(html: String, books: Map<String, String>, language: String): String {
        val w = refWords[language] ?: refWords.getValue("")
        val refRegex = Regex("")
        // 1. Expand scripture reference links via the book-abbreviation → full-name map.
        var s = clean(Regex("""<a[^>]*class="b"[^>]*>([\s\S]*?)</a>""").replace(html) { m ->
            val ref = clean(m.groupValues[1])
            val r = refRegex.find(ref) ?: return@replace ref
            val (book, chap, verses, title) = r.destructured
            val name = books[bookKey(book)] ?: book.trim()
            val dash = verses.any { it == ',' || it == '-' || it == '\u2013' }
            " $name ${w.chapter} $chap, ${if (dash) w.verses else w.verse} ${Regex("").replace(verses, " ${w.to} ")}$title "
        })
        s = s.replace(Regex(""), "$1 ")
        s = s.replace(Regex(""), ", ")
        // 2. Strip leftover brackets.
        s = s.replace(Regex("""[\[\]]"""), "")
        s = s.replace(Regex(""), ",")
        s = s.replace(Regex(""), " ").trim()
        return s
    }

    private class MediaFile(val title: String, val url: String, val duration: Int) {
        fun toTrack(idPrefix: String, album: String) = Track(
            id = "${idPrefix}_${url.substringAfterLast('/').substringBeforeLast('.')}",
            title = title, artist = "jw.org", album = album,
            duration = duration, suffix = "", streamUrl = url,
        )
    }

    /** Media files published under [pub] for [lang], optionally of one [issue] (absolute file URLs, in file order). */
    private fun mediaFiles(pub: String, lang: String, issue: String?): List<MediaFile> = runCatching {
        val url = StringBuilder("$jwMediaHost/apis/pub-media/GETPUBMEDIALINKS?output=json&fileformat=MP3&alllangs=0")
        url.append("$pub&langwritten=$lang")
        if (issue != null) url.append("&issue=$issue")
        val root = json.parseToJsonElement(get(url.toString())).jsonObject
        val files = root["files"]!!.jsonObject[lang]!!.jsonObject[""]!!.jsonArray
        files.mapNotNull { element ->
            val f = element.jsonObject
            val fileUrl = f["file"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            MediaFile(
                title = clean(f["title"]?.jsonPrimitive?.contentOrNull ?: ""),
                url = fileUrl,
                duration = f["duration"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: 0,
            )
        }
    }.getOrDefault(emptyList())

    private fun clean(html: String): String =
        Html.fromHtml(html.replace(Regex(""), ""), Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace('\u00A0', ' ')
            .replace('\uFFFD', ' ')
            .replace("", "")
            .replace(Regex(""), " ")
            .trim()

    private fun squash(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private companion object {
        // The lanlania.wol.host setting points the site elsewhere, as the tests do.
        val WOL get() = System.getProperty("lanlania.wol.host", "https://wol.jw.org")
    }
}

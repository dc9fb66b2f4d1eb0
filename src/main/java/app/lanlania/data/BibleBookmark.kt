package app.lanlania.data

import android.content.Context
import android.content.SharedPreferences

/** Remembers where you were listening in the Bible — the book and chapter,
 *  plus how far into the chapter you got — so reopening the Bible resumes
 *  from there. */
class BibleBookmark(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("bible", Context.MODE_PRIVATE)

    /** Record progress: [trackId] is the chapter that's playing and
     *  [positionMs] how far into it. A non-Bible id is ignored. */
    fun save(trackId: String, positionMs: Long) {
        // A non-Bible id returns before editing, so the last saved Bible place is kept.
        val ref = BibleRef.of(trackId) ?: return
        // All three values go in one edit, so a load sees them saved together.
        prefs.edit()
            .putInt("book", ref.book)
            .putInt("chapter", ref.chapter)
            .putLong("position", positionMs)
            .apply()
    }

    /** Where Bible playback last got to — the book/chapter to open and the
     *  position to resume at — or null if none was ever saved. */
    fun load(): Place? {
        // Without this check, getInt would return book 1, chapter 1 even when nothing was saved.
        if (!prefs.contains("book")) return null
        return Place(
            book = prefs.getInt("book", 1),
            chapter = prefs.getInt("chapter", 1),
            positionMs = prefs.getLong("position", 0),
        )
    }

    /** The book and chapter to open, plus the position within that chapter
     *  to resume at (millis). */
    class Place(val book: Int, val chapter: Int, val positionMs: Long)
}

package app.lanlania.data

/** Book and chapter numbers parsed from a Bible track id of the form
 *  jw:nwt_BOOK_CHAPTER_... */
class BibleRef(val book: Int, val chapter: Int) {
    companion object {
        /**
         * Anchored at the start, and the chapter must be followed by "_": "jw:nwt_43_3_x" gives
         * book 43, chapter 3.
         */
        private val pattern = Regex("""^jw:nwt_(\d+)_(\d+)_""")
        fun of(trackId: String): BibleRef? {
            val m = pattern.find(trackId) ?: return null
            return BibleRef(m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
    }
}

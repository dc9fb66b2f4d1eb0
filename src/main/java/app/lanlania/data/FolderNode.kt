package app.lanlania.data

import java.text.Normalizer

class FolderNode(val name: String, val path: String) {
    val folders = LinkedHashMap<String, FolderNode>()
    val songs = ArrayList<Track>()

    /** Brani contenuti qui e nelle sottocartelle. */
    var total: Int = 0
        internal set

    /** Il nome normalizzato in NFC. */
    val title: String get() = Normalizer.normalize(name, Normalizer.Form.NFC)

    fun sortedFolders() = folders.values.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    fun sortedSongs() = songs.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.path?.substringAfterLast('/').orEmpty() })

    /**
     * Brani di questa cartella e poi delle sottocartelle, in ordine, fino a `limit`.
     */
    fun allSongs(limit: Int = PLAY_LIMIT): List<Track> {
        val out = ArrayList<Track>()
        fun walk(node: FolderNode) {
            if (out.size >= limit) return
            out += node.sortedSongs()
            for (folder in node.sortedFolders()) walk(folder)
        }
        walk(this)
        return if (out.size > limit) out.subList(0, limit) else out
    }

    companion object {
        const val PLAY_LIMIT = 1000
    }
}

package app.lanlania.data

/** Un albero a cartelle. I brani vivono al livello della propria cartella, non in foglia. */
class FolderIndex(val root: FolderNode, val songCount: Int, val songs: List<Track> = emptyList()) {

    /** Cartella al percorso dato, separato da `/`; la radice per il percorso vuoto, null se non esiste. */
    fun find(path: String): FolderNode? {
        if (path.isEmpty()) return root
        return path.split('/').fold(root as FolderNode?) { node, part -> node?.folders?.get(part) }
    }

    companion object {
        fun build(songs: List<Track>): FolderIndex {
            val root = FolderNode(name = "", path = "")
            for (song in songs) {
                val file = song.path ?: continue
                val parts = file.split('/')
                var node = root
                for (folder in parts.dropLast(1)) {
                    node = node.folders.getOrPut(folder) {
                        FolderNode(name = folder, path = if (node.path.isEmpty()) folder else "${node.path}/$folder")
                    }
                }
                node.songs += song
            }
            count(root)
            return FolderIndex(root, root.total, songs)
        }

        private fun count(node: FolderNode): Int {
            node.total = node.songs.size + node.folders.values.sumOf(::count)
            return node.total
        }
    }
}

package app.lanlania.ui

/** An entry shown in a library list. */
data class LibraryItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val round: Boolean = false,
    val trailing: String? = null,
    /** Render the entry as a tile. */
    val tile: Boolean = false,
    /** Used instead of [title] for sorting when set. */
    val sortKey: String? = null,
    /** Favorite state and its toggle. */
    val favorite: Boolean? = null,
    val onFavorite: (() -> Unit)? = null,
    val onClick: () -> Unit,
)

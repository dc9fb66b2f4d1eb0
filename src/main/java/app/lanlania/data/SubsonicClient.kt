package app.lanlania.data

/** Number of albums asked for per page. */
const val ALBUM_PAGE_SIZE = 500

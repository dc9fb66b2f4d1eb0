package app.lanlania.data

/** What a star/unstar call targets, and the parameter name Subsonic reads its id from. */
enum class StarKind(val param: String) { Song("id"), Album("albumId"), Artist("artistId") }

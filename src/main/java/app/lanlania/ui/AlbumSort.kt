/*
 * Pairs each album ordering's on-screen label with a separate apiType string for the same
 * ordering.
 */
package app.lanlania.ui

enum class AlbumSort(val label: String, val apiType: String) {
    Name("Name", "alphabeticalByName"),
    Artist("Artist", "alphabeticalByArtist"),
    Newest("Recently added", "newest"),
    Recent("Recently played", "recent"),
    Frequent("Most played", "frequent"),
    Random("Random", "random"),
}

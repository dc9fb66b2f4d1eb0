package app.lanlania.ui

/** How the artist list is ordered. */
enum class ArtistSort(val label: String) {
    Name("Name"),
    /**
     * Albums orders by album count, most first, as its label promises.
     */
    Albums("Most albums"),
}

/*
 * Lists the sections, each with a display label, the layouts it allows and the layout it starts
 * in. In every entry below, defaultLayout is one of that entry's layouts, so keep it that way when
 * adding or editing a section.
 */
package app.lanlania.ui

enum class Section(val label: String, val layouts: List<Layout>, val defaultLayout: Layout, val tab: Boolean = true) {
    JwOrg("JW.ORG", listOf(Layout.List), Layout.List),
    Albums("Albums", listOf(Layout.Grid, Layout.Compact, Layout.List), Layout.Grid),
    Artists("Artists", listOf(Layout.Grid, Layout.List), Layout.List),
    Genres("Genres", listOf(Layout.Grid, Layout.List), Layout.List),
    Folders("Folders", listOf(Layout.List), Layout.List),
    Mixes("Mixes", listOf(Layout.Grid, Layout.List), Layout.Grid),
    Playlists("Playlists", listOf(Layout.Grid, Layout.List), Layout.List),
    Favorites("Favorites", listOf(Layout.Grid, Layout.Compact, Layout.List), Layout.Grid),
    Radio("Radio", listOf(Layout.Grid, Layout.Compact, Layout.List), Layout.Grid),
    /**
     * RadioStations is the only entry that passes tab = false; all the others keep the default of
     * true.
     */
    RadioStations("Stations", listOf(Layout.Grid, Layout.Compact, Layout.List), Layout.List, false),
}

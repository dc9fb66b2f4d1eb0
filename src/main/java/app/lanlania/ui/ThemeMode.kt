package app.lanlania.ui

/** Light, dark, or match the phone's own setting. */
enum class ThemeMode(val label: String) {
    /**
     * Saved by entry name; renaming an entry resets to System.
     */
    System("Match my phone"),
    Light("Light"),
    Dark("Dark")
}

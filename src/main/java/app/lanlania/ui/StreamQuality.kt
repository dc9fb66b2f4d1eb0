package app.lanlania.ui

/** Stream quality choice for a network. [kbps] of 0 stands for the original file. */
enum class StreamQuality(val label: String, val kbps: Int) {
    /**
     * Stored by entry name, so renaming an entry resets saved choices.
     */
    Original("Original", 0),
    High("High · 320 kbps", 320),
    Medium("Medium · 192 kbps", 192),
    Low("Low · 128 kbps", 128)
}

package app.lanlania.ui

/** Which setting a choice is currently being made for. */
enum class Choice {
    Equalizer,
    WifiQuality,
    MobileQuality,
    Theme,
    Country,
    Loudness,
    Fade,
    JwLanguage,
    /**
     * QuietStart and QuietEnd are separate choices, one for each end.
     */
    QuietStart,
    QuietEnd,
}

package app.lanlania.player

/** Equalizer presets: a dB curve from the lowest to the highest band, spread over the bands in use. */
enum class EqPreset(val label: String, val db: List<Float>) {
    Flat("Flat", listOf(0f, 0f, 0f, 0f, 0f)),
    Bass("Bass boost", listOf(6f, 4f, 0f, 0f, 0f)),
    Vocal("Vocal", listOf(-2f, 0f, 4f, 3f, 0f)),
    Treble("Treble boost", listOf(0f, 0f, 0f, 4f, 6f)),
    Loudness("Loudness", listOf(5f, 2f, 0f, 2f, 5f)),
}

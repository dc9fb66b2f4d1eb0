/*
 * Binds one Android Equalizer to an audio session and mirrors its band levels and on/off flag into
 * an observable EqState and into ViewPrefs. Call init first: attach falls back to the default,
 * unavailable state without it, and the setters write to prefs directly. Each later attach
 * releases the previous equalizer before building a new one. Edits clamp to the range the device
 * reports, and presets are reshaped to that device's band count.
 */
package app.lanlania.player

import android.media.audiofx.Equalizer
import app.lanlania.ui.ViewPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EqualizerFx {
    private val _state = MutableStateFlow(EqState())
    val state: StateFlow<EqState> = _state.asStateFlow()
    private var eq: Equalizer? = null
    private lateinit var prefs: ViewPrefs

    fun init(prefs: ViewPrefs) {
        this.prefs = prefs
    }

    /** Attaches a fresh equalizer to the given audio session and restores the saved settings. */
    fun attach(audioSessionId: Int) {
        runCatching { eq?.release() }
        eq = null
        // A zero session id or missing init leaves no equalizer held and publishes the default
        // state with no bands.
        if (audioSessionId == 0 || !::prefs.isInitialized) {
            _state.value = EqState(); return
        }
        // Any exception while building or configuring the equalizer publishes the default state,
        // and eq stays null because it is assigned only after setup finishes.
        runCatching {
            val e = Equalizer(0, audioSessionId)
            val bands = e.numberOfBands.toInt()
            val range = e.bandLevelRange
            // Non-numeric entries are dropped, and a count that differs from the device's resets
            // every band to 0, e.g. "300,-200" on a 5-band device gives five zeros.
            val saved = prefs.eqLevels().split(',').mapNotNull { it.toIntOrNull() }
                .let { if (it.size == bands) it else List(bands) { 0 } }
            e.enabled = prefs.eqOn()
            saved.forEachIndexed { i, lvl ->
                e.setBandLevel(i.toShort(), lvl.coerceIn(range[0].toInt(), range[1].toInt()).toShort())
            }
            eq = e
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
            _state.value = EqState(true, prefs.eqOn(),
                (0 until bands).map { e.getCenterFreq(it.toShort()) / 1000 },
                saved, range[0].toInt(), range[1].toInt())
        }.onFailure { _state.value = EqState() }
    }

    /** On/off. Live, and persistent. */
    fun setOn(on: Boolean) {
        eq?.enabled = on; prefs.setEqOn(on)
        _state.value = _state.value.copy(on = on)
    }

    /** A single band edit, live and persistent. */
    fun setLevel(band: Int, level: Int) {
        val s = _state.value
        // With no equalizer available, levels is empty, so every edit is ignored.
        if (band !in s.levels.indices) return
        val clamped = level.coerceIn(s.minLevel, s.maxLevel)
        runCatching { eq?.setBandLevel(band.toShort(), clamped.toShort()) }
        val next = s.levels.toMutableList().also { it[band] = clamped }
        prefs.setEqLevels(next.joinToString(","))
        _state.value = s.copy(levels = next)
    }

    /** Tracks the band layout actually in use — preset shapes are interpolated, not stored. */
    fun applyPreset(preset: EqPreset) {
        val s = _state.value
        // levelsFor already clamps to the device range, and afterwards EqState.preset finds this
        // preset, because the stored levels equal its curve.
        val levels = preset.levelsFor(s)
        levels.forEachIndexed { i, lvl -> runCatching { eq?.setBandLevel(i.toShort(), lvl.toShort()) } }
        prefs.setEqLevels(levels.joinToString(","))
        _state.value = s.copy(levels = levels)
    }
}

/** The preset's dB curve, linearly interpolated across the current number
 *  of bands and scaled to millibels. */
internal fun EqPreset.levelsFor(state: EqState): List<Int> =
    List(state.levels.size) { i ->
        val pos = if (state.levels.size == 1) 0f
        else i.toFloat() * (this.db.size - 1) / (state.levels.size - 1)
        // Example with 5 bands and a 3-point curve: band 1 gives pos 0.5, lo 0 and hi 1, so a
        // curve starting 0, 6 yields 3 dB, which is 300 millibels.
        val lo = pos.toInt().coerceIn(0, this.db.size - 1)
        // On the last band pos equals the last index, so hi is clamped to stay inside db.
        val hi = (lo + 1).coerceAtMost(this.db.size - 1)
        val db = this.db[lo] + (this.db[hi] - this.db[lo]) * (pos - lo)
        (db * 100).toInt().coerceIn(state.minLevel, state.maxLevel)
    }

package app.lanlania.ui

import android.content.Context
import androidx.core.content.edit

/**
 * Small view state and settings kept across launches: the active top-level
 * section, per-section layouts, sorts and playback options.
 * A plain SharedPreferences store.
 */
class ViewPrefs(context: Context) {
    /**
     * Every setting below lives in this one file; renaming it drops all saved values.
     */
    private val prefs = context.getSharedPreferences("view", Context.MODE_PRIVATE)

    /**
     * Missing or unrecognised names, such as a renamed entry, fall back to Albums.
     */
    fun section(): Section =
        prefs.getString("section", null)?.let { n -> Section.entries.find { it.name == n } }
            ?: Section.Albums

    fun setSection(s: Section) {
        // edit without commit = true applies asynchronously; reads in this process see the new
        // value at once.
        prefs.edit { putString("section", s.name) }
    }

    /** Each section remembers its own layout, so switching one never moves another. */
    fun layout(section: Section): Layout {
        // Keyed by the section's enum name, so renaming a Section orphans its stored layout.
        val stored = prefs.getString("layout_${section.name}", null)
            ?.let { n -> Layout.entries.find { it.name == n } }
        // A stored layout this section no longer offers falls back to its default.
        return if (stored != null && stored in section.layouts) stored else section.defaultLayout
    }

    fun setLayout(section: Section, layout: Layout) {
        prefs.edit { putString("layout_${section.name}", layout.name) }
    }

    /**
     * An unknown stored name, such as one from a renamed entry, gives the Name sort.
     */
    fun albumSort(): AlbumSort =
        prefs.getString("sort_albums", null)?.let { n -> AlbumSort.entries.find { it.name == n } }
            ?: AlbumSort.Name

    fun setAlbumSort(s: AlbumSort) {
        prefs.edit { putString("sort_albums", s.name) }
    }

    fun artistSort(): ArtistSort =
        prefs.getString("sort_artists", null)?.let { n -> ArtistSort.entries.find { it.name == n } }
            ?: ArtistSort.Name

    fun setArtistSort(s: ArtistSort) {
        prefs.edit { putString("sort_artists", s.name) }
    }

    /** Radio country code to open the picker with; defaults to BE. */
    fun radioCountry(): String =
        prefs.getString("radio_country", "BE") ?: "BE"

    /**
     * Stored as passed, without trimming or case changes.
     */
    fun setRadioCountry(code: String) {
        prefs.edit { putString("radio_country", code) }
    }

    /** The stream quality per network: Wi-Fi and mobile data each remember their own. */
    fun streamQuality(onWifi: Boolean): StreamQuality =
        prefs.getString(if (onWifi) "quality_wifi" else "quality_mobile", null)
            ?.let { n -> StreamQuality.entries.find { it.name == n } } ?: StreamQuality.Original

    fun setStreamQuality(onWifi: Boolean, quality: StreamQuality) {
        // Must use the same two keys as streamQuality, or the two networks' choices get crossed.
        prefs.edit { putString(if (onWifi) "quality_wifi" else "quality_mobile", quality.name) }
    }

    /** Light / dark / match-the-phone — see [ThemeMode]. */
    fun themeMode(): ThemeMode =
        prefs.getString("theme", null)?.let { n -> ThemeMode.entries.find { it.name == n } }
            ?: ThemeMode.System

    fun setThemeMode(mode: ThemeMode) {
        prefs.edit { putString("theme", mode.name) }
    }

    /** Whether plays are reported; on by default. */
    fun reportPlays(): Boolean = prefs.getBoolean("report_plays", true)

    fun setReportPlays(on: Boolean) {
        prefs.edit { putBoolean("report_plays", on) }
    }

    /** The equalizer: off by default. Its levels are stored as a single string. */
    fun eqOn(): Boolean = prefs.getBoolean("eq_on", false)

    fun setEqOn(on: Boolean) {
        prefs.edit { putBoolean("eq_on", on) }
    }

    fun eqLevels(): String = prefs.getString("eq_levels", "") ?: ""

    fun setEqLevels(levels: String) {
        prefs.edit { putString("eq_levels", levels) }
    }

    /** Quiet Mode: on by default. The window is two numbers, minutes since
     * midnight, defaulting to 21:00 (1260) through 07:00 (420). */
    fun quietOn(): Boolean = prefs.getBoolean("quiet_on", true)

    fun setQuietOn(on: Boolean) {
        prefs.edit { putBoolean("quiet_on", on) }
    }

    /**
     * The default start is later than the end, so the default window wraps past midnight.
     */
    fun quietStart(): Int = prefs.getInt("quiet_start", 1260)

    /**
     * Stored as given; nothing here keeps it within one day's minutes.
     */
    fun setQuietStart(minutes: Int) {
        prefs.edit { putInt("quiet_start", minutes) }
    }

    fun quietEnd(): Int = prefs.getInt("quiet_end", 420)

    fun setQuietEnd(minutes: Int) {
        prefs.edit { putInt("quiet_end", minutes) }
    }

    /** Remote Control receiver switch; off by default. */
    fun receiverOn(): Boolean = prefs.getBoolean("receiver_on", false)

    fun setReceiverOn(on: Boolean) {
        prefs.edit { putBoolean("receiver_on", on) }
    }

    /** Keep receiving even while the app isn't open; off by default. */
    fun receiverAlways(): Boolean = prefs.getBoolean("receiver_always", false)

    fun setReceiverAlways(on: Boolean) {
        prefs.edit { putBoolean("receiver_always", on) }
    }

    /** "Room speaker" mode; off by default. */
    fun roomSpeaker(): Boolean = prefs.getBoolean("room_speaker", false)

    fun setRoomSpeaker(on: Boolean) {
        prefs.edit { putBoolean("room_speaker", on) }
    }

    /** "VPN guard"; off by default. */
    fun vpnGuardOn(): Boolean = prefs.getBoolean("vpn_guard_on", false)

    fun setVpnGuardOn(on: Boolean) {
        prefs.edit { putBoolean("vpn_guard_on", on) }
    }

    /** The VPN tunnel name, stored trimmed. Empty by default. */
    fun vpnTunnel(): String = prefs.getString("vpn_tunnel", "") ?: ""

    fun setVpnTunnel(name: String) {
        prefs.edit { putString("vpn_tunnel", name.trim()) }
    }

    /** The name shown for this phone as a receive target, stored trimmed. Empty by default. */
    fun receiverName(): String = prefs.getString("receiver_name", "") ?: ""

    fun setReceiverName(name: String) {
        prefs.edit { putString("receiver_name", name.trim()) }
    }

    /** Keep the screen on while receiving; on by default. */
    fun receiverKeepScreenOn(): Boolean = prefs.getBoolean("receiver_keep_screen_on", true)

    fun setReceiverKeepScreenOn(on: Boolean) {
        prefs.edit { putBoolean("receiver_keep_screen_on", on) }
    }

    /** ReplayGain mode — see [RgMode]. */
    fun rgMode(): RgMode =
        prefs.getString("replaygain", null)?.let { n -> RgMode.entries.find { it.name == n } }
            ?: RgMode.Off

    fun setRgMode(mode: RgMode) {
        // The key is "replaygain", not the method name; keep it matching rgMode.
        prefs.edit { putString("replaygain", mode.name) }
    }

    /** Crossfade, in whole seconds — 0 is off, which is the default. */
    fun fadeSeconds(): Int = prefs.getInt("fade_seconds", 0)

    /**
     * Stored as given; negative or large values are not clamped here.
     */
    fun setFadeSeconds(seconds: Int) {
        prefs.edit { putInt("fade_seconds", seconds) }
    }

    /** The language code the JW source uses; defaults to O. */
    fun jwLanguage(): String = prefs.getString("jw_language", "O") ?: "O"

    fun setJwLanguage(code: String) {
        prefs.edit { putString("jw_language", code) }
    }
}

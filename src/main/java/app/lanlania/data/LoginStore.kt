/*
 * Stores the login fields and the chosen playback output in the private SharedPreferences file
 * "login". Server URL, user and password are plain strings, and a missing value loads as an empty
 * string, not null. The output Renderer is flattened to a small JSON object and rebuilt by
 * loadOutput.
 */
package app.lanlania.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.lanlania.upnp.Renderer
import org.json.JSONObject

class LoginStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE)

    fun load() = ServerConfig(
        baseUrl = prefs.getString("url", null).orEmpty(),
        username = prefs.getString("user", null).orEmpty(),
        password = prefs.getString("password", null).orEmpty(),
    )

    fun save(config: ServerConfig) = prefs.edit {
        putString("url", config.baseUrl)
        putString("user", config.username)
        putString("password", config.password)
    }

    /**
     * Only the password and the setup flag are cleared; url and user stay, so load() still returns
     * them afterwards.
     */
    fun signOut() = prefs.edit {
        putString("password", "")
        putBoolean("setup_done", false)
    }

    fun isSetupDone() = prefs.getBoolean("setup_done", false)
    fun setSetupDone() = prefs.edit { putBoolean("setup_done", true) }

    /** null deletes the saved output */
    fun saveOutput(renderer: Renderer?) = prefs.edit {
        // A null renderingControlUrl is stored as "", which loadOutput turns back into null
        // through ifEmpty.
        if (renderer == null) remove("output")
        else putString(
            "output",
            JSONObject()
                .put("name", renderer.name)
                .put("av", renderer.avTransportControlUrl)
                .put("rc", renderer.renderingControlUrl ?: "")
                .put("udn", renderer.udn)
                .toString(),
        )
    }

    /** Saved renderer, or null if none is stored or it can't be read. */
    fun loadOutput(): Renderer? {
        val raw = prefs.getString("output", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // getString throws when "name" or "av" is missing, which makes the whole result null;
            // a missing "udn" becomes "".
            Renderer(
                name = json.getString("name"),
                avTransportControlUrl = json.getString("av"),
                renderingControlUrl = json.optString("rc").ifEmpty { null },
                udn = json.optString("udn"),
            )
        }.getOrNull()
    }
}

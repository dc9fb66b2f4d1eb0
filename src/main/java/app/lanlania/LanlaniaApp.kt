package app.lanlania

import android.app.Application
import app.lanlania.data.NetworkWatcher
import app.lanlania.data.VpnGuard
import app.lanlania.player.PlaybackManager

/** Builds the player and starts the network watchers before any activity or service runs. */
class LanlaniaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NetworkWatcher.start(this)
        PlaybackManager.init(this)
        VpnGuard.init(this)
    }
}

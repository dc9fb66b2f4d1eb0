/*
 * Hosts the whole Compose interface in one activity: it draws edge to edge, turns the view model's
 * theme mode into a dark flag, and wraps the root screen in the theme with that flag.
 */
package app.lanlania

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.ViewModelProvider
import app.lanlania.ui.LanlaniaRoot
import app.lanlania.ui.MainViewModel
import app.lanlania.ui.ThemeMode
import app.lanlania.ui.theme.KenteTheme

class MainActivity : ComponentActivity() {
    // A factory of this activity's own application, not the process-wide default one.
    private val vm: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // System follows the device's dark setting as read during composition, while Light and
            // Dark ignore it.
            val dark = when (vm.themeMode) {
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            KenteTheme(dark = dark) { LanlaniaRoot(vm) }
        }
    }
}

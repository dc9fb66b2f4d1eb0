/*
 * Shows the phone's receiver mode as one fullscreen composable that reads two sources: the
 * receiver service's state, for the advertised name, address and error, and the view model, for
 * the current track and the transport actions. While the screen is in composition, side effects
 * lock the activity to landscape, hide the system bars and optionally keep the screen on; each is
 * undone in its onDispose. A coroutine polls the playback position every 500 ms into a long state
 * read by the progress bar and time labels. The layout is a Row or a Column depending on the
 * available aspect. Leaving goes through a confirmation dialog whose confirm calls
 * vm.chooseReceiverMode(false).
 */
package app.lanlania.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.lanlania.R
import app.lanlania.player.ReceiverService
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.Space
import kotlinx.coroutines.delay

/**
 * Receiver-mode display. Fullscreen, immersive, landscape-locked: big cover
 * art, a live progress bar, transport controls, and the name/address this
 * phone is advertised under as a player.
 */
@Composable
fun ReceiverScreen(vm: MainViewModel) {
    val colors = Kente.colors
    // Collected as Compose state and read through .value inside the controls lambda, so any change
    // to the name, address or error recomposes that text.
    val receiverState = ReceiverService.state.collectAsState()
    // Read once per composition; null selects the "Ready to play" branch and the Play icon.
    val nowPlaying = vm.nowPlaying
    // Set by both the back handler and the close button, and reset by either dialog outcome.
    var confirmLeave by remember { mutableStateOf(false) }
    // 500ms tick read only by the progress bar and time labels.
    val positionMs = remember { mutableLongStateOf(0L) }

    // Hardware back asks for confirmation before leaving receiver mode.
    BackHandler(enabled = true) { confirmLeave = true }

    // Orientation lock + fullscreen, released the moment this screen
    // leaves composition.
    val activity = LocalContext.current as? Activity
    val view = LocalView.current

    // Keyed on Unit, so the setup runs once when the screen enters composition and the cleanup
    // runs once when it leaves.
    DisposableEffect(Unit) {
        // The context is cast with as?, so activity and window can be null; every step below then
        // becomes a no-op through the safe calls.
        val window = activity?.window
        val insetsController = window?.let {
            WindowCompat.getInsetsController(it, view)
        }
        // SENSOR_LANDSCAPE allows either landscape rotation, chosen by the device sensor.
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // With this behaviour a swipe reveals the bars briefly, and they hide again on their own.
        insetsController?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            // Restores UNSPECIFIED rather than any orientation the activity requested before,
            // leaving the choice to the system.
            activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insetsController?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // FLAG_KEEP_SCREEN_ON: re-applied whenever the setting changes and
    // cleared in onDispose.
    val keepScreenOn = vm.receiverKeepScreenOn
    // Keyed on the setting, so a change disposes the old effect, which clears the flag, and then
    // runs a new one; the flag is re-added only when the setting is now true.
    DisposableEffect(keepScreenOn) {
        val window = activity?.window
        if (vm.receiverKeepScreenOn && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Keyed on the media id, so a track change cancels this loop and starts a new one that reads
    // the new position immediately; leaving composition cancels it too.
    LaunchedEffect(nowPlaying?.mediaId) {
        while (true) {
            positionMs.longValue = vm.positionMs()
            // delay is the suspension point at which cancellation ends the otherwise endless loop.
            delay(500L)
        }
    }

    // Wider than tall: side-by-side Row; otherwise a stacked Column.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .padding(Space.s4)
    ) {
        // Shared by both layouts below.
        val artwork: @Composable (Modifier) -> Unit = { artMod ->
            Cover(url = nowPlaying?.artworkUrl, modifier = artMod)
        }
        // Takes its modifier from the caller, so the same content gets weight and fill from
        // whichever layout is chosen below.
        val controls: @Composable (Modifier) -> Unit = { ctrlMod ->
            Column(
                modifier = ctrlMod,
                verticalArrangement = Arrangement.Center,
            ) {
                if (nowPlaying == null) {
                    Text("Ready to play", style = Kente.type.title)
                    // Any receiver error replaces the instructions. When the name is blank the
                    // text falls back, giving "Choose \"this phone\" as the output…".
                    Text(
                        receiverState.value.error
                            ?: "Choose \"${receiverState.value.name.ifBlank { "this phone" }}\" as the output in Lanlania or any other UPnP app.",
                        style = Kente.type.callout,
                        color = colors.inkMuted,
                        modifier = Modifier.padding(top = Space.s2),
                    )
                } else {
                    Text(
                        nowPlaying.title,
                        style = Kente.type.title,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        nowPlaying.artist,
                        style = Kente.type.callout,
                        color = colors.inkMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(Space.s4))
                    // Copied to a local so the progress lambda and the end label both use the same
                    // value.
                    val durationMs = nowPlaying.durationMs
                    // The position is read inside the progress lambda. Example: 90000 ms of a
                    // 180000 ms track gives 0.5; a position of 185000 ms would give 1.03, which is
                    // clamped to 1.
                    LinearProgressIndicator(
                        progress = {
                            if (durationMs > 0) {
                                (positionMs.longValue.toFloat() / durationMs)
                                    .coerceIn(0f, 1f)
                            } else {
                                // A zero or negative duration means the length is unknown; showing
                                // 0 avoids dividing by it.
                                0f
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(CircleShape),
                        color = colors.accent,
                        trackColor = colors.surfaceSunken,
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = Space.s1),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This reads positionMs during composition, so each 500 ms tick recomposes
                        // the controls, not just the bar.
                        Text(
                            formatTime(positionMs.longValue),
                            style = Kente.type.caption,
                            color = colors.inkMuted,
                        )
                        // The weighted spacer takes all the free width, pushing the duration label
                        // to the end edge.
                        Spacer(Modifier.weight(1f))
                        // Left empty rather than showing a zero length while the duration is
                        // unknown.
                        Text(
                            if (durationMs > 0) formatTime(durationMs) else "",
                            style = Kente.type.caption,
                            color = colors.inkMuted,
                        )
                    }
                }
                // Comes after both branches, so the transport row sits the same distance below
                // either the idle text or the track details.
                Spacer(Modifier.height(Space.s4))
                // Prev / play-pause / next row.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KenteIconButton(
                        icon = R.drawable.ic_skip_back_filled,
                        description = "Previous song",
                        onClick = { vm.previous() },
                        modifier = Modifier.size(48.dp),
                    )
                    // Built as a clickable Column rather than a KenteIconButton to get the 96 dp
                    // accent disc. The clip comes before background and clickable, so both the
                    // fill and the press ripple stay circular.
                    Column(
                        Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(colors.accent)
                            .clickable { vm.togglePlay() },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon and its description come from the same isPlaying check; with no
                        // track loaded both show Play.
                        KenteIcon(
                            id = if (nowPlaying?.isPlaying == true) {
                                R.drawable.ic_pause_filled
                            } else {
                                R.drawable.ic_play_filled
                            },
                            tint = colors.onAccent,
                            size = 44.dp,
                            contentDescription =
                                if (nowPlaying?.isPlaying == true) "Pause" else "Play",
                        )
                    }
                    KenteIconButton(
                        icon = R.drawable.ic_skip_forward_filled,
                        description = "Next song",
                        onClick = { vm.next() },
                        modifier = Modifier.size(48.dp),
                    )
                }
                // Shows the advertised name, followed by " · " and the address when the service
                // reports one, or the name alone when the address is null.
                Text(
                    "${receiverState.value.name}${receiverState.value.address?.let { " · $it" } ?: ""}",
                    style = Kente.type.caption,
                    color = colors.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = Space.s4),
                )
            }
        }
        // The constraints are measured inside the padding. A box that is exactly square takes the
        // Column branch.
        if (maxWidth > maxHeight) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(Space.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The artwork fills the height and is kept square, so its width equals the height;
                // the weighted controls take the rest of the row.
                artwork(Modifier.fillMaxHeight().aspectRatio(1f))
                controls(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(Space.s4),
            ) {
                // In the stacked layout the art is as wide as the box and square, and the controls
                // get the remaining height through weight.
                artwork(Modifier.fillMaxWidth().aspectRatio(1f))
                controls(Modifier.fillMaxWidth().weight(1f))
            }
        }

        // Small escape button in the top-end corner.
        KenteIconButton(
            icon = R.drawable.ic_x,
            description = "Leave receiver mode",
            onClick = { confirmLeave = true },
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }

    // Drawn after the BoxWithConstraints, so the dialog appears above the whole receiver layout.
    if (confirmLeave) {
        // Confirm first resets the flag and then hands the actual exit to
        // vm.chooseReceiverMode(false); dismiss only resets the flag.
        ConfirmDialog(
            title = "Leave receiver mode?",
            message =
                "This phone will stop appearing as a player for other devices and go back to the normal library.",
            confirmLabel = "Leave",
            onConfirm = {
                confirmLeave = false
                vm.chooseReceiverMode(false)
            },
            onDismiss = { confirmLeave = false },
        )
    }
}

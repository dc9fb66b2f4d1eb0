/*
 * Runs the two-step first-launch setup and the startup placeholder screen. SetupScreen reads the
 * view model's setupStep and shows either the server step or the output step, each wrapped in
 * StepScaffold. The server step keeps the typed login locally and sends it to continueFromServer.
 * The output step starts a renderer scan, works out the current selection, and passes the matching
 * renderer to finishSetup. When "This phone" is picked, no renderer matches, so finishSetup
 * receives null.
 */
package app.lanlania.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.lanlania.R
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteButton
import app.lanlania.ui.theme.KenteMark
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.KenteTextField
import app.lanlania.ui.theme.Space

/**
 * Id used for the "This phone" row. A lookup of this id in the renderer list finds nothing unless
 * a renderer happens to carry the same id.
 */
private const val PHONE = "phone"

/**
 * Setup wizard: step 1 server login, step 2 choose the default output.
 * Drives off [MainViewModel.setupStep] so back navigates between steps.
 */
@Composable
fun SetupScreen(vm: MainViewModel) {
    // Back from the choose-output step returns to server entry rather than closing the app.
    BackHandler(enabled = vm.setupStep == 2) { vm.backToServerStep() }
    // Any setupStep other than 1 shows the output step, not only the value 2.
    if (vm.setupStep == 1) ServerStep(vm) else PlayerStep(vm)
}

@Composable
private fun StepScaffold(
    step: Int,
    content: @Composable () -> Unit,
) {
    // The inset modifiers come before verticalScroll, so the scroll area stays clear of the system
    // bars and the keyboard. The padding comes after verticalScroll, so it pads the scrolled
    // content.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(Space.s4))
        KenteMark(size = 56.dp)
        // The total of 2 is fixed here and must change if steps are added.
        Text("Step $step of 2", color = Kente.colors.inkMuted, style = Kente.type.caption)
        content()
    }
}

@Composable
private fun ServerStep(model: MainViewModel) {
    val colors = Kente.colors
    // Each field is seeded from savedLogin once. rememberSaveable then keeps edits across
    // configuration changes and ignores later savedLogin updates while the step stays composed.
    var baseUrl by rememberSaveable { mutableStateOf(model.savedLogin.baseUrl) }
    var username by rememberSaveable { mutableStateOf(model.savedLogin.username) }
    var password by rememberSaveable { mutableStateOf(model.savedLogin.password) }
    StepScaffold(1) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Text("Welcome", style = Kente.type.largeTitle)
            Text(
                "Let's connect to your Navidrome server. You only need to do this once.",
                color = colors.inkMuted,
                style = Kente.type.body,
            )
        }
        Spacer(Modifier.height(Space.s2))
        KenteTextField(baseUrl, { baseUrl = it }, "Server address", Modifier.fillMaxWidth())
        KenteTextField(username, { username = it }, "Username", Modifier.fillMaxWidth())
        KenteTextField(password, { password = it }, "Password", Modifier.fillMaxWidth(), password = true)
        ErrorNote(model.error, onClose = model::dismissError)
        // The button stays disabled while connecting, which stops duplicate submissions. Address
        // and username must be non-blank, so a value of " " disables it. The password only has to
        // be non-empty, so a password of spaces is accepted.
        KenteButton(
            if (model.connecting) "Connecting" else "Continue",
            { model.continueFromServer(baseUrl, username, password) },
            Modifier.fillMaxWidth(),
            enabled = !model.connecting && baseUrl.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
        )
    }
}

@Composable
private fun PlayerStep(model: MainViewModel) {
    val colors = Kente.colors
    // Null means the user has made no explicit pick yet.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    // Until the user picks, the default tracks the first renderer found. An explicit pick always wins.
    LaunchedEffect(Unit) { model.scanRenderers() }
    // With no pick and renderers [A, B], A is selected. With no pick and an empty list, PHONE is
    // selected. Once B is picked it stays selected even if a later scan reorders the list.
    val selectedId = chosen ?: model.renderers.firstOrNull()?.id ?: PHONE
    // This is null for PHONE, and for any id missing from the current list.
    val selectedRenderer = model.renderers.firstOrNull { it.id == selectedId }
    StepScaffold(2) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Text("Where should music play?", style = Kente.type.largeTitle)
            Text(
                "Pick the player you use most. You can change it later from the player button.",
                color = colors.inkMuted,
                style = Kente.type.body,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            model.renderers.forEach { player ->
                OutputRow(
                    name = player.name,
                    icon = R.drawable.ic_cast,
                    selected = player.id == selectedId,
                    onClick = { chosen = player.id },
                )
            }
            // The phone option is always listed last, after every discovered renderer.
            OutputRow("This phone", R.drawable.ic_volume_2, selectedId == PHONE, { chosen = PHONE })
            // The scanning message takes precedence over the empty-list hint. When a scan has
            // finished and found renderers, neither is shown.
            when {
                model.scanning -> RotatingMessage(FunMessages.players, style = Kente.type.caption)
                model.renderers.isEmpty() -> Text(
                    "No players found yet. Make sure your streamer is on and on the same Wi-Fi.",
                    color = colors.inkMuted,
                    style = Kente.type.caption,
                )
            }
            // Disabled during a scan so a second scan cannot start while one is running.
            KenteTextButton("Look again", { model.scanRenderers() }, enabled = !model.scanning)
        }
        ErrorNote(model.error, onClose = model::dismissError)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Space.s2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                KenteButton("Finish", { model.finishSetup(selectedRenderer) }, Modifier.fillMaxWidth())
                // Does the same as the system back gesture, which SetupScreen routes to
                // backToServerStep on this step.
                KenteTextButton("Back", { model.backToServerStep() })
            }
        }
    }
}

/**
 * Shows a centered mark and rotating startup messages. It takes no input and reads no view-model
 * state.
 */
@Composable
fun StartingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4), horizontalAlignment = Alignment.CenterHorizontally) {
            KenteMark(size = 64.dp)
            RotatingMessage(FunMessages.startup)
        }
    }
}

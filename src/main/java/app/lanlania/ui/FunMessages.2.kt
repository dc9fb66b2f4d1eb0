package app.lanlania.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.lanlania.ui.theme.Kente

import kotlinx.coroutines.delay

import kotlin.random.Random

/** Cycles through [messages], crossfading each change. */
@Composable
fun RotatingMessage(
    messages: List<String>,
    modifier: Modifier = Modifier,
    style: TextStyle = Kente.type.callout,
    color: Color = Kente.colors.inkMuted,
) {
    // Starts on a random message. An empty list makes nextInt throw, so at least one message is
    // required.
    var index by remember { mutableIntStateOf(Random.nextInt(messages.size)) }
    // Keyed on messages, so passing a new list restarts the timer.
    LaunchedEffect(messages) {
        while (true) {
            delay(2_400L)
            // Wraps after the last entry: with three messages, index 2 becomes 0.
            index = (index + 1) % messages.size
        }
    }
    Crossfade(
        targetState = index,
        modifier = modifier,
        animationSpec = tween(500),
        label = "message",
    ) { i ->
        Text(text = messages[i], style = style, color = color)
    }
}

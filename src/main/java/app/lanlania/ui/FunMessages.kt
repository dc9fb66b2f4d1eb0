/*
 * Holds themed pools of loading lines and a composable that shows one line at a time. Each pool is
 * built once, when the object is first used, by appending its emoji after a space. RotatingMessage
 * takes any such list and starts at a random entry. A coroutine then advances the shared index
 * every 2.4 seconds, and Crossfade turns each change into a half-second fade.
 */
package app.lanlania.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import app.lanlania.ui.theme.Kente
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Playful loading messages, each with a trailing emoji. */
object FunMessages {
    // Messages shown while the app starts up.
    val startup = listOf(
        "Tuning the strings…", "Warming up the amplifiers…", "Dusting off the vinyl…",
        "Untangling the headphone cables…", "Asking the orchestra to take their seats…",
        "Finding middle C…", "Rosining the bow…", "Waking up the choir…",
        "Spinning up the turntable…", "Telling the drummer to count us in…",
    ).map { "$it 🎶" }

    /**
     * Shown while the album library loads; every pool below follows the same phrase-plus-emoji
     * pattern.
     */
    val library = listOf(
        "Flipping through the crates…", "Alphabetizing the albums…", "Counting the records…",
        "Looking behind the couch for lost CDs…", "Polishing the covers…",
    ).map { "$it 📀" }

    val folders = listOf(
        "Opening every drawer…", "Peeking into the folders…", "Sorting the sheet music…",
        "Counting every last song…", "Following the trail of file names…",
    ).map { "$it 📁" }

    val mixes = listOf(
        "Shuffling the deck…", "Mixing something tasty…", "Dropping the needle at random…",
        "Stirring the playlist pot…", "Raiding the back catalogue…",
    ).map { "$it 🎲" }

    val radio = listOf(
        "Turning the dial…", "Chasing frequencies…", "Waking up the radio towers…",
        "Tuning in…", "Listening for a clear signal…",
    ).map { "$it 📻" }

    val search = listOf(
        "Digging through the crates…", "Asking the librarian…", "Checking every shelf…",
        "Following your hunch…",
    ).map { "$it 🔎" }

    val jw = listOf(
        "Warming up the voices…", "Finding the right key…", "Gathering the singers…",
        "Opening the songbook…",
    ).map { "$it 🎤" }

    val lyrics = listOf(
        "Asking the singer to repeat that…", "Turning the page…", "Looking for the words…",
        "Clearing the throat…",
    ).map { "$it 📝" }

    val players = listOf(
        "Calling out across the living room…", "Knocking on the speakers…",
        "Listening for the Pi to answer…", "Waving at the streamer…",
    ).map { "$it 🔊" }
}

/** Cycles through [messages], crossfading each change. */
@Composable
fun RotatingMessage(
    messages: List<String>,
    modifier: Modifier = Modifier,
    style: TextStyle = Kente.type.callout,
    color: Color = Kente.colors.inkMuted,
) {
    // Starting at a random entry means repeated loading screens don't always open with the same
    // line. The list must be non-empty, because nextInt(0) throws. Since remember has no key, the
    // index carries over if a different list is passed.
    var index by remember { mutableIntStateOf(Random.nextInt(messages.size)) }
    // Keyed on the list, so the loop restarts with a fresh wait when the list changes and is
    // cancelled when this composable leaves the composition; that cancellation is the only way the
    // endless loop ends.
    LaunchedEffect(messages) {
        while (true) {
            delay(2_400L)
            // Wraps back to the start: with five messages, index 4 becomes (4 + 1) % 5 = 0.
            index = (index + 1) % messages.size
        }
    }
    // The 500 ms fade uses part of each 2,400 ms interval, so each text stays fully visible for
    // about 1.9 seconds.
    Crossfade(
        targetState = index,
        modifier = modifier,
        animationSpec = tween(500),
        label = "message",
    ) { i ->
        Text(text = messages[i], style = style, color = color)
    }
}

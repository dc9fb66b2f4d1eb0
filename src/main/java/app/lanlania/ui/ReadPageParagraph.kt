/*
 * Builds the item lambda for a lazy list of paragraph texts. The reader state is read inside each
 * item, so a state change recomposes the items. An item is highlighted only when its index matches
 * the state's index and speaking is true. For example, with index 4 and speaking true, only item 4
 * gets the soft accent and ink colors; with speaking false, none do.
 */
package app.lanlania.ui

import app.lanlania.player.ReaderState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteColors
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip

/**
 * Heading style depends on the state's paragraphs, not items. Index 0 gets label style when
 * paragraphs has at least three entries; with two entries it stays body.
 */
fun ReadPageParagraph(
    items: List<String>,
    colors: KenteColors,
    stateDelegate: State<ReaderState>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val readPageState by stateDelegate
    Text(
        item,
        Modifier
            .fillMaxWidth()
            .clip(Radius.sm)
            .background(
                if (index == readPageState.index && readPageState.speaking) colors.accentSoft else Color.Transparent,
            )
            .padding(Space.s2),
        color = if (index == readPageState.index && readPageState.speaking) colors.ink else colors.inkMuted,
        style = if (index == 0 && readPageState.paragraphs.size > 2) Kente.type.label else Kente.type.body,
    )
}

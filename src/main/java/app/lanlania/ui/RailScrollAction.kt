/*
 * Scrolls the grid to rail[i].second plus leading, e.g. 12 with leading 2 goes to item 14.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

private class RailScrollAction(private val state: LazyGridState, private val rail: List<Pair<String, Int>>, private val i: Int, private val leading: Int) { suspend operator fun invoke() { state.scrollToItem(rail[i].second + leading) } }

/*
 * Draws grid cell i by passing items[i] and the shared layout to ItemCell.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ItemGridCell(private val items: List<LibraryItem>, private val layout: Layout) { @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) { ItemCell(items[i], layout) } }

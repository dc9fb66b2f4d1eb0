/*
 * Turns an item-based span function into an index-based one by reading items[i] and passing it
 * with the scope; an out-of-range index throws.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemGridSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<LibraryItem>): (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i]) }

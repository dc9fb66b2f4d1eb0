/*
 * Renders folder row i with a FolderTap for that node and view model.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.lanlania.data.FolderNode

/**
 * remember keeps the same FolderTap until vm or node changes.
 */
internal class FolderListItemContent(private val items: List<FolderNode>, private val vm: MainViewModel) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) { val node = items[i]; FolderRow(node, remember(vm, node) { FolderTap(vm, node) }) } }

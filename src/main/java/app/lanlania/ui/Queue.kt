/*
 * Shows the view model's queue as a list where each row can be tapped to play, removed, or dragged
 * by its grip to a new position. QueueScreen owns the drag state: which index is being dragged and
 * how far the finger has moved. It builds a drag-handle modifier for each row and hands it to
 * QueueRow, which only draws the row and forwards clicks. During a drag, each time the dragged
 * row's centre crosses another visible row, the view model moves the entry and the tracked index
 * and offset are rebased so the row stays under the finger.
 */
package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import app.lanlania.R
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.KenteTextButton
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

/** The full playback queue for inspection and editing, with drag-to-reorder. */
@Composable
fun QueueScreen(vm: MainViewModel, onClose: () -> Unit) {
    val c = Kente.colors
    val listState = rememberLazyListState()
    // Null means no drag is in progress; otherwise it is the current list index of the lifted row.
    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    // Pixels between the dragged row's laid-out position and where it is drawn; reset to zero at
    // drag start, end and cancel.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    // Runs once on entry and brings the current entry to the top of the viewport; index 0 needs no
    // scroll since the list already starts there.
    LaunchedEffect(Unit) {
        if (vm.queueIndex > 0) listState.scrollToItem(vm.queueIndex)
    }

    Column(Modifier.fillMaxSize().background(c.surface).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.s2), verticalAlignment = Alignment.CenterVertically) {
            KenteIconButton(R.drawable.ic_x, "Close queue", onClick = onClose)
            Text("Queue", modifier = Modifier.weight(1f).padding(start = Space.s2), style = Kente.type.title)
            // Disabled for an empty queue; otherwise it empties the queue and leaves the screen in
            // one tap.
            KenteTextButton("Clear", onClick = {
                vm.clearQueue()
                onClose()
            }, enabled = vm.queue.isNotEmpty())
        }

        // A size of 1 gives "1 song"; 0 or 2 give "0 songs" and "2 songs".
        Text("${vm.queue.size} song${if (vm.queue.size == 1) "" else "s"}",
            modifier = Modifier.padding(horizontal = Space.s4, vertical = Space.s1),
            color = c.inkMuted, style = Kente.type.caption)

        if (vm.queue.isEmpty()) {
            Text("Nothing in the queue. Press and hold a song to play it next or add it here.",
                modifier = Modifier.padding(Space.s4), color = c.inkMuted, style = Kente.type.body)
        }

        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = Space.s4)) {
            // Keying by entry key lets each row's state and gesture handler follow its entry when
            // the entry moves, rather than stay with a position.
            itemsIndexed(vm.queue, key = { _, q -> q.key }) { i, q ->
                val idx by rememberUpdatedState(i)
                val isCurrent = i == vm.queueIndex
                val isDragging = draggingIndex == i

                // The dragged row skips animateItem so placement animation does not fight the
                // manual translation; zIndex keeps it drawn above the rows it passes over.
                val rowModifier = if (isDragging) {
                    Modifier
                        .zIndex(1f)
                        .graphicsLayer { translationY = dragOffset }
                } else {
                    Modifier.animateItem()
                }

                // The pointerInput key is the entry key, not the index, so the gesture survives
                // the row being moved mid-drag; idx supplies the row's latest index when a drag
                // starts.
                val dragHandle = Modifier.pointerInput(q.key) {
                    detectDragGestures(
                        onDragStart = {
                            draggingIndex = idx
                            dragOffset = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset += dragAmount.y
                            val from = draggingIndex ?: return@detectDragGestures
                            val layout = listState.layoutInfo
                            val dragged = layout.visibleItemsInfo.firstOrNull { it.index == from } ?: return@detectDragGestures
                            // Move the dragged entry onto whichever visible row its centre now overlaps.
                            val center = dragged.offset + dragged.size / 2f + dragOffset
                            val target = layout.visibleItemsInfo.firstOrNull {
                                // Example: dragged row at offset 200 with size 100 and dragOffset
                                // 70 has centre 320, so a row at offset 300 with size 100 becomes
                                // the target.
                                it.index != from && center >= it.offset && center <= it.offset + it.size
                            }
                            if (target != null) {
                                // After the move the dragged entry lives at the target index, so
                                // tracking switches to it.
                                vm.moveQueueItem(from, target.index)
                                draggingIndex = target.index
                                // The offset is rebased so the on-screen position is unchanged:
                                // with the numbers above, 70 + (200 - 300) = -30, and the new slot
                                // at 300 minus 30 is 270, the same as 200 + 70.
                                dragOffset += dragged.offset - target.offset
                            }
                        },
                        onDragEnd = { draggingIndex = null; dragOffset = 0f },
                        onDragCancel = { draggingIndex = null; dragOffset = 0f },
                    )
                }

                QueueRow(
                    q, isCurrent, modifier = rowModifier,
                    handleModifier = dragHandle,
                    onClick = { vm.playQueueItem(i) },
                    onRemove = { vm.removeQueueItem(i) },
                )
            }
        }
    }
}

/**
 * Draws one queue entry with a tinted background when it is the current one; only the grip box
 * receives the drag modifier, so dragging starts from the grip while the rest of the row stays
 * tappable.
 */
@Composable
private fun QueueRow(
    q: QueueEntry,
    current: Boolean,
    modifier: Modifier,
    handleModifier: Modifier,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val c = Kente.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s2)
            .clip(Radius.sm)
            .background(if (current) c.accentSoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = Space.s2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cover(q.artworkUrl, modifier = Modifier.size(48.dp), shape = Radius.sm)
        Column(Modifier.weight(1f).padding(horizontal = Space.s4, vertical = Space.s2)) {
            Text(q.title, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(q.artist, color = c.inkMuted, style = Kente.type.callout, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        KenteIconButton(R.drawable.ic_x, "Remove from queue", onClick = onRemove, iconSize = 20.dp)
        // The 44dp box gives the grip a larger touch area than the icon itself.
        Box(handleModifier.size(44.dp), contentAlignment = Alignment.Center) {
            KenteIcon(R.drawable.ic_grip, tint = c.inkMuted, contentDescription = "Drag to reorder")
        }
    }
}

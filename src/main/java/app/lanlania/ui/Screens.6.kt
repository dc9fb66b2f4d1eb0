package app.lanlania.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.lanlania.R
import app.lanlania.data.Track
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.Radius
import app.lanlania.ui.theme.Space

// ─── Components réutilisés ─────────────────────────────────────────

/** Espace réservé en bas de chaque liste pour la mini-lecture + nav-bar. */
private val MiniPlayerClearance = 88.dp

@Composable
fun bottomInset(hasPlayer: Boolean): Dp {
    // Adds 88dp to the navigation bar height only when the player is shown, so a 24dp bar gives
    // 112dp.
    val navBars = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return navBars + (if (hasPlayer) MiniPlayerClearance else 0.dp)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(
    track: Track,
    number: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val k = Kente.colors
    val haptic = LocalHapticFeedback.current
    // Modifier order matters: outer padding insets the highlight from the edges, clip comes before
    // background so the selection is rounded, and padding after combinedClickable keeps the touch
    // area covering the content padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s2)
            .clip(Radius.sm)
            .background(if (selected) k.accentSoft else Color.Transparent)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick?.let {
                    {
                        // Haptic feedback fires before the callback; with a null onLongClick,
                        // long-press stays disabled and gives no feedback.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        it()
                    }
                },
            )
            .padding(horizontal = Space.s2, vertical = 10.dp),
    ) {
        // Fixed width keeps titles aligned whether the icon or the number is shown.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                KenteIcon(R.drawable.ic_volume_2, null, k.accentInk, 20.dp)
            } else {
                Text(
                    number.toString(),
                    color = k.inkMuted,
                    style = Kente.type.callout,
                )
            }
        }
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = Space.s2),
        ) {
            Text(
                track.title,
                style = Kente.type.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist drops the second line entirely.
            if (track.artist.isNotBlank()) {
                Text(
                    track.artist,
                    color = k.inkMuted,
                    style = Kente.type.callout,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The factor 1000L makes the product a Long before formatTime gets it, so large durations
        // cannot overflow Int; a duration of 185 becomes 185000.
        Text(
            formatTime(track.duration * 1000L),
            color = k.inkMuted,
            style = Kente.type.caption,
        )
    }
}

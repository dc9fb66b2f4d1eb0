package app.lanlania.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size

import app.lanlania.R

/** 24dp music note icon tinted with the muted ink colour. */
internal val musicIcon: @Composable () -> Unit = {
    Image(
        provider = ImageProvider(R.drawable.ic_music),
        contentDescription = null,
        modifier = GlanceModifier.size(24.dp),
        colorFilter = ColorFilter.tint(InkMuted)
    )
}

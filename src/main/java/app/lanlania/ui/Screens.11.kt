package app.lanlania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.Space
import app.lanlania.upnp.Room

/**
 * The rooms list. Per room: an on/off switch and a volume slider. The slider is
 * enabled only while the room is on and reports the new volume when the drag
 * finishes. A room that is offline shows "Not connected" under its name.
 */
@Composable
private fun RoomsList(
    rooms: List<Room>,
    onChange: (Room, Int?, Boolean) -> Unit,
) {
    val colors = Kente.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = Space.S4)) {
        Text(
            text = "Rooms",
            color = colors.inkMuted,
            style = Kente.type.caption,
            modifier = Modifier.padding(horizontal = Space.S2),
        )
        // The "Rooms" caption stays above this placeholder, so the section keeps its heading when
        // empty.
        if (rooms.isEmpty()) {
            Text(
                text = "No speakers have joined yet.",
                color = colors.inkMuted,
                style = Kente.type.caption,
                modifier = Modifier.padding(horizontal = Space.S2, vertical = Space.S2),
            )
        }
        for (room in rooms) {
            // Local slider value, reset whenever the room or its reported volume changes.
            var volume by remember(room.id, room.volume) {
                // Because this remember sits inside the loop, keying on room.id keeps a room that
                // takes over another's position from inheriting that room's slider value.
                mutableFloatStateOf(room.volume.toFloat())
            }
            Column(modifier = Modifier.fillMaxWidth().padding(top = Space.S2)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = Space.S2),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = room.name, style = Kente.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Being offline only adds this note; the switch and slider still depend on
                        // room.on alone.
                        if (!room.online) {
                            Text(
                                text = "Not connected",
                                color = colors.inkMuted,
                                style = Kente.type.caption,
                            )
                        }
                    }
                    Switch(
                        checked = room.on,
                        onCheckedChange = { checked -> onChange(room, volume.toInt(), checked) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.surfaceRaised,
                            checkedTrackColor = colors.accent,
                            uncheckedThumbColor = colors.inkMuted,
                            uncheckedTrackColor = colors.surfaceSunken,
                        ),
                        modifier = Modifier.semantics {
                            // Gives the switch a spoken label naming its room, since several
                            // identical switches appear in the list.
                            contentDescription = "${room.name} plays along"
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Slider(
                        value = volume,
                        onValueChange = { volume = it },
                        valueRange = 0f..100f,
                        onValueChangeFinished = { onChange(room, volume.toInt(), true) },
                        enabled = room.on,
                        colors = SliderDefaults.colors(
                            thumbColor = colors.accent,
                            activeTrackColor = colors.inkMuted,
                            inactiveTrackColor = colors.surfaceSunken,
                        ),
                        modifier = Modifier.weight(1f).padding(horizontal = Space.S2)
                            .semantics { contentDescription = "Volume in ${room.name}" },
                    )
                    Text(
                        text = "${volume.toInt()}",
                        color = colors.inkMuted,
                        style = Kente.type.caption,
                        modifier = Modifier.padding(end = Space.S2),
                    )
                }
            }
        }
    }
}

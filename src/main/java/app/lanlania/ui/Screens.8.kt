package app.lanlania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lanlania.R
import app.lanlania.data.Track
import app.lanlania.player.FuzzyRadio
import app.lanlania.player.SleepTimer
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteIconButton
import app.lanlania.ui.theme.Space
import app.lanlania.ui.theme.Cover
import app.lanlania.ui.theme.KenteIcon
import app.lanlania.ui.theme.OutputChip
import kotlinx.coroutines.delay

@Composable
private fun NowPlayingScreen(
  model: MainViewModel,
  playing: NowPlaying,
  onClose: () -> Unit,
  onOpenOutputs: () -> Unit,
  onOpenQueue: () -> Unit,
  onOpenLyrics: () -> Unit,
) {
  val colors = Kente.colors
  // Polls the player's position every half second; while dragging, the bar
  // keeps the value from the drag.
  val position = remember { mutableLongStateOf(0L) }
  var dragging by remember { mutableStateOf(false) }
  // Keying on mediaId, isPlaying and dragging restarts the loop when any of them changes. The
  // position is then read at once on a track change, on pause or resume, or when a drag ends,
  // rather than up to 500 ms later.
  LaunchedEffect(playing.mediaId, playing.isPlaying, dragging) {
    while (true) {
      if (!dragging) position.longValue = model.positionMs()
      delay(500)
    }
  }
  // Floors the duration at 1 ms so the slider range 0f..duration is never empty or inverted when
  // the duration is 0 or negative. The label under the slider still prints the raw durationMs.
  val duration = playing.durationMs.coerceAtLeast(1L)
  Column(
    Modifier.fillMaxSize()
      .background(colors.surface)
      .statusBarsPadding()
      .navigationBarsPadding()
      // Scrolls when the controls don't fit.
      .verticalScroll(rememberScrollState())
      .padding(horizontal = Space.S4, vertical = Space.S2),
  ) {
    Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      KenteIconButton(R.drawable.ic_x, "Close", onClick = onClose)
      Spacer(Modifier.weight(1f))
      KenteIconButton(R.drawable.ic_layout_list, "Queue", onClick = onOpenQueue)
      // A null selectedRenderer means output to this phone, shown with the speaker icon. Any
      // renderer gets its name and the cast icon.
      OutputChip(
        text = model.selectedRenderer?.name ?: "This phone",
        icon = if (model.selectedRenderer == null) R.drawable.ic_volume_2 else R.drawable.ic_cast,
        onClick = onOpenOutputs,
      )
    }

    Spacer(Modifier.height(Space.S4))

    Cover(
      url = playing.artworkUrl,
      modifier = Modifier.fillMaxWidth().aspectRatio(1f),
    )

    Spacer(Modifier.height(Space.S8))

    // Read on every recomposition so the heart follows changes to starredSongs. Only the on-demand
    // branch below uses it.
    val starred = model.starredSongs.contains(playing.mediaId)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(playing.title, style = Kente.type.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
          playing.artist,
          color = colors.inkMuted,
          style = Kente.type.callout,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        if (playing.byOthers) {
          Text(
            "Started by someone else on ${model.selectedRenderer?.name ?: "the player"}",
            color = colors.accentInk,
            style = Kente.type.caption,
            modifier = Modifier.padding(top = Space.S1),
          )
        }
      }
      // Someone else's playback gets no buttons here.
      if (playing.byOthers) {
        // nothing to offer
      } else if (playing.live) {
        // For a station the heart marks the station as a favorite.
        val pinned = model.isFavoriteStation(playing.mediaId.removePrefix("radio:"))
        // The favorite check uses the media id without its "radio:" prefix, while the toggle
        // receives the whole NowPlaying.
        KenteIconButton(
          if (pinned) R.drawable.ic_heart_filled else R.drawable.ic_heart,
          if (pinned) "Remove station from favorites" else "Add station to favorites",
          onClick = { model.toggleFavoriteStation(playing) },
          tint = if (pinned) colors.accentInk else colors.ink,
        )
      } else if (!playing.mediaId.startsWith("jw:")) {
        // jw: items get neither the playlist nor the heart button.
        val sheets = LocalSheetActions.current
        // Wraps only the current item as a one-element list, built from its mediaId, title and
        // artist.
        KenteIconButton(R.drawable.ic_plus, "Add to a playlist",
          onClick = { sheets.addToPlaylist(listOf(Track(playing.mediaId, playing.title, playing.artist))) })
        KenteIconButton(
          if (starred) R.drawable.ic_heart_filled else R.drawable.ic_heart,
          if (starred) "Remove from favorites" else "Add to favorites",
          onClick = { model.toggleStarred(playing) },
          tint = if (starred) colors.accentInk else colors.ink,
        )
      }
    }

    Spacer(Modifier.height(Space.S4))

    // Radio has no length to seek within, so it gets a label instead of the
    // seek bar.
    if (playing.live) {
      Text("Live radio", color = colors.accentInk, style = Kente.type.label,
        modifier = Modifier.padding(horizontal = Space.S2, vertical = Space.S4))
    } else if (playing.byOthers && playing.durationMs <= 0L) {
      // Someone else's playback without a duration shows only the elapsed
      // time.
      Text(formatTime(position.longValue), color = colors.inkMuted,
        style = Kente.type.label,
        modifier = Modifier.padding(horizontal = Space.S2, vertical = Space.S4))
    } else {
      // Clamps into the slider's range, because a player position below 0 or past the duration
      // would otherwise fall outside valueRange.
      val value = position.longValue.coerceIn(0L, duration)
      Slider(
        value = value.toFloat(),
        onValueChange = { v ->
          dragging = true
          position.longValue = v.toLong()
        },
        // Seeks once the drag ends.
        onValueChangeFinished = { model.seek(position.longValue); dragging = false },
        valueRange = 0f..duration.toFloat(),
        colors = SliderDefaults.colors(
          thumbColor = colors.accent,
          activeTrackColor = colors.accent,
          inactiveTrackColor = colors.surfaceSunken,
        ),
      )
      Row(Modifier.fillMaxWidth().padding(horizontal = Space.S2), verticalAlignment = Alignment.Top) {
        // During a drag this shows the dragged position, not the player's position.
        Text(formatTime(position.longValue), color = colors.inkMuted, style = Kente.type.caption)
        Spacer(Modifier.weight(1f))
        Text(formatTime(playing.durationMs), color = colors.inkMuted, style = Kente.type.caption)
      }
    }

    Spacer(Modifier.height(Space.S2))
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // This branch omits shuffle, previous, next and repeat, leaving just stop and play/pause.
      if (playing.byOthers) {
        // Someone else's playback only gets stop and play/pause.
        KenteIconButton(R.drawable.ic_stop_filled, "Stop", size = 28.dp, onClick = model::stop)
        Box(
          Modifier.size(72.dp).clip(CircleShape).background(colors.accent)
            .clickable(onClick = model::togglePlay),
          contentAlignment = Alignment.Center,
        ) {
          KenteIcon(
            if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            contentDescription = if (playing.isPlaying) "Pause" else "Play", tint = colors.onAccent, size = 32.dp,
          )
        }
      } else {
        KenteIconButton(
          R.drawable.ic_shuffle,
          if (playing.shuffleOn) "Shuffle is on" else "Shuffle is off",
          onClick = model::toggleShuffle,
          tint = if (playing.shuffleOn) colors.accentInk else colors.inkMuted,
        )
        KenteIconButton(R.drawable.ic_skip_back_filled, "Previous song", size = 28.dp, onClick = model::previous)
        Box(
          Modifier.size(72.dp).clip(CircleShape).background(colors.accent)
            .clickable(onClick = model::togglePlay),
          contentAlignment = Alignment.Center,
        ) {
          KenteIcon(
            if (playing.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
            contentDescription = if (playing.isPlaying) "Pause" else "Play", tint = colors.onAccent, size = 32.dp,
          )
        }
        KenteIconButton(R.drawable.ic_skip_forward_filled, "Next song", size = 28.dp, onClick = model::next)
        // Repeat modes: 0 off, 1 this song, 2 the queue.
        val repeating = playing.repeatMode != 0
        // Only mode 1 gets the single-song icon. Any nonzero mode is tinted as active.
        KenteIconButton(
          if (playing.repeatMode == 1) R.drawable.ic_repeat_1 else R.drawable.ic_repeat,
          when (playing.repeatMode) {
            1 -> "Repeating this song"
            2 -> "Repeating the queue"
            else -> "Repeat is off"
          },
          onClick = model::cycleRepeat,
          tint = if (repeating) colors.accentInk else colors.inkMuted,
        )
      }
    }

    Spacer(Modifier.height(Space.S2))
    // The volume row shows only when the model reports a volume.
    if (model.volume >= 0) VolumeRow(
      volume = model.volume,
      label = "Volume on ${model.selectedRenderer?.name ?: "the player"}",
      onChange = model::changeVolume,
    )
    val sleep by SleepTimer.state.collectAsState()
    var sleepOpen by remember { mutableStateOf(false) }
    // While a sleep timer runs, the clock for the minutes-left label is
    // refreshed every 15 seconds.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the timer state, so each change restarts the loop. The loop ends on its own once
    // the timer is no longer active.
    LaunchedEffect(sleep) {
      while (sleep.active) {
        now.longValue = System.currentTimeMillis()
        delay(15_000)
      }
    }
    Spacer(Modifier.height(Space.S2))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(Space.S2)) {
      val label = when {
        sleep.endOfSong -> "Sleep: after this song"
        sleep.endsAtMs != null -> {
          // Rounds the time left up to whole minutes. With 61,000 ms left, (61,000 + 59,999) /
          // 60,000 = 2, so the label reads 2 min. With exactly 60,000 ms it reads 1. Once the end
          // time has passed the result is 0 or less, and the coerceAtLeast below still shows 1
          // min.
          val left = ((sleep.endsAtMs ?: now.longValue) - now.longValue + 59_999) / 60_000
          "Sleep in ${left.coerceAtLeast(1)} min"
        }
        else -> "Sleep timer"
      }
      OutputChip(
        text = label,
        icon = R.drawable.ic_moon,
        onClick = { sleepOpen = true },
      )
      // No lyrics for radio, someone else's playback or jw: items.
      if (playing.live || playing.byOthers || playing.mediaId.startsWith("jw:")) {
        // nothing to offer
      } else {
        OutputChip(
          text = "Lyrics", icon = R.drawable.ic_lyrics,
          onClick = onOpenLyrics,
        )
      }
    }
    // The open flag lives in remember, so the sheet is closed again whenever this screen leaves
    // composition.
    if (sleepOpen) {
      // The sheet is given cancelable = false while a live station plays.
      SleepSheet(
        active = sleep.active, cancelable = !playing.live,
        onDismiss = { sleepOpen = false },
      )
    }
    // FuzzyRadio.active is shared state outside this screen, so the chip can show "on" after
    // another item started fuzzy radio.
    val fuzzy by FuzzyRadio.active.collectAsState()
    var fuzzyMenu by remember { mutableStateOf(false) }
    // Fuzzy radio isn't offered for radio, someone else's playback, jw: or
    // recv: items.
    if (!playing.live && !playing.byOthers && !playing.mediaId.startsWith("jw:")
      && !playing.mediaId.startsWith("recv:")) {
      Row(Modifier.fillMaxWidth().padding(top = Space.S2),
        verticalAlignment = Alignment.Top) {
        OutputChip(
          text = if (fuzzy) "Fuzzy radio · on" else "Fuzzy radio",
          icon = R.drawable.ic_link,
          onClick = { fuzzyMenu = true },
        )
      }
    }
    if (fuzzyMenu) {
      FuzzySheet(model, playing, onDismiss = { fuzzyMenu = false })
    }

    Spacer(Modifier.height(Space.S4))
    ErrorNote(model.error, onDismiss = model::dismissError)
  }
}

/*
 * Renders the home-screen now-playing widget from the app's shared player, and holds the palette,
 * reference sizes and session-command helper that the widget's other files use. provideGlance
 * collects a flow of WidgetState that is rebuilt by currentState on every player event or
 * live-title change, and reloads the cover bitmap whenever the artwork URL changes. WidgetContent
 * then picks the tall or strip layout from the size being composed. Control buttons run
 * ActionCallback classes, which send a command through sendToSession and then ask the widget to
 * update. PlaybackManager.player and liveTitle are read on the main thread, both in the flow and
 * in the initial value.
 */
package app.lanlania.widget

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.lanlania.MainActivity
import app.lanlania.R
import app.lanlania.data.CoverCache
import app.lanlania.player.PlaybackManager
import app.lanlania.player.PlaybackService
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext

/**
 * Each provider pairs a day colour with a night colour, and Glance picks one by the system's
 * dark-mode setting.
 */
internal val Raised = ColorProvider(Color(0xFFFFFFFF), Color(0xFF221E1B))
internal val Sunken = ColorProvider(Color(0xFFEFE9E0), Color(0xFF0F0D0B))
internal val Ink = ColorProvider(Color(0xFF1C1814), Color(0xFFF4EEE6))
internal val InkMuted = ColorProvider(Color(0xFF6B6158), Color(0xFFA99E93))
internal val Accent = ColorProvider(Color(0xFFB8461B), Color(0xFFEE7A49))
internal val OnAccent = ColorProvider(Color(0xFFFFFFFF), Color(0xFF1C1814))

/**
 * These are the reference sizes for responsive mode. WidgetContent only tests height against Tall
 * (140dp) and width against Wider (320dp), so Compact and Wide get the same play-only strip. Wider
 * adds previous and next buttons.
 */
internal val Compact = DpSize(180.dp, 70.dp)
internal val Wide = DpSize(250.dp, 70.dp)
internal val Wider = DpSize(320.dp, 70.dp)
internal val Tall = DpSize(250.dp, 140.dp)

/** Binds a MediaController to the shared session to send a command, then releases it. */
internal suspend fun sendToSession(context: Context, command: (MediaController) -> Unit) = withContext(Dispatchers.Main) {
    // The token names PlaybackService, so the controller connects to that service's session.
    val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
    val future = MediaController.Builder(context, token).buildAsync()
    try {
        // If the connection fails, await throws, and the finally block still releases the future
        // before the exception leaves the function.
        val controller = future.await()
        // The command is skipped when the session has no items. The 1.5 s wait below still runs
        // either way.
        if (controller.mediaItemCount > 0) command(controller)
        // Keep the controller connected briefly before the future is released.
        delay(1500)
    } finally {
        // This runs on success, failure or cancellation, and releases the controller whether or
        // not it ever connected.
        MediaController.releaseFuture(future)
    }
}

/**
 * The home-screen "Now Playing" widget.
 *
 * Uses Glance's **responsive** size mode with a set of reference sizes; the content picks a tall
 * layout (cover on the left, titles and controls stacked on the right) or a strip layout (cover,
 * titles, then controls) from the current size.
 */
class NowPlayingWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once for each listed size and lets the launcher show the best
     * fit. Inside that content, LocalSize is the reference size being composed.
     */
    override val sizeMode: SizeMode =
        SizeMode.Responsive(setOf(Compact, Wide, Wider, Tall))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The player's state as it changes (Glance composes on the main thread, the player's
            // application thread), so each redraw shows the player's state at that moment.
            val state by remember { playerStates() }.collectAsState(remember { currentState() })
            // Load the cover as a bitmap for each song; widgets display bitmaps, not URLs.
            val cover by produceState<Bitmap?>(null, state.artworkUrl) {
                // This restarts whenever artworkUrl changes. A null URL gives a null cover, so the
                // placeholder tile is drawn.
                value = state.artworkUrl?.let { url -> loadCover(context, url) }
            }
            // The layout reads only the collected state and the cover. It never reads the player
            // directly.
            WidgetContent(state, cover)
        }
    }

    /** The widget's state after each event of the current player, and each live title. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun playerStates(): Flow<WidgetState> = combine(
        PlaybackManager.player.flatMapLatest { player ->
            callbackFlow {
                // onEvents fires once per batch of player events. The Unit it sends is only a
                // trigger, because combine calls currentState, which reads the player afresh.
                val listener = object : Player.Listener {
                    override fun onEvents(p: Player, events: Player.Events) { trySend(Unit) }
                }
                player?.addListener(listener)
                // This first emission is needed because combine emits nothing until every source
                // has emitted once. Without it, a new or null player would show no state until its
                // first event.
                send(Unit)
                // flatMapLatest cancels this flow when PlaybackManager.player changes, so the
                // listener is removed from the old player. With a null player, no listener is
                // added and only the single trigger is sent.
                awaitClose { player?.removeListener(listener) }
            }
        },
        PlaybackManager.liveTitle,
    ) { _, _ -> currentState() }.flowOn(Dispatchers.Main)

    private fun currentState(): WidgetState {
        val player = PlaybackManager.player.value
        val item = player?.currentMediaItem
        // With no player or no current item, the widget shows the placeholder texts. hasMedia is
        // false, which hides every control.
        if (player == null || item == null) {
            return WidgetState(
                title = "Nothing playing",
                subtitle = "Tap to open Lanlania",
                artworkUrl = null,
                isPlaying = false,
                hasMedia = false,
                live = false,
            )
        }
        // An item counts as a live stream only when its mediaId starts with "radio:".
        val live = item.mediaId.startsWith("radio:")
        val title = item.mediaMetadata.title?.toString().orEmpty()
        val artist = item.mediaMetadata.artist?.toString().orEmpty()
        // The live title is ignored for non-radio items, so a leftover value from an earlier
        // stream cannot replace a track's title.
        val liveTitle = if (live) PlaybackManager.liveTitle.value else null
        // For a stream with metadata title S and live title L, the widget shows title L and
        // subtitle S. If L is null or equal to S, it shows title S and the artist as subtitle.
        // isPlaying is true while playWhenReady is set, even when buffering, and false once the
        // player is idle or has ended.
        return WidgetState(
            title = liveTitle ?: title,
            // A stream showing its own live title keeps the station name as the subtitle.
            subtitle = if (liveTitle != null && liveTitle != title) title else artist,
            artworkUrl = item.mediaMetadata.artworkUri?.toString(),
            isPlaying = player.playWhenReady &&
                player.playbackState != Player.STATE_ENDED &&
                player.playbackState != Player.STATE_IDLE,
            hasMedia = true,
            live = live,
        )
    }

    /**
     * Any exception yields null, and the cover then falls back to the placeholder tile.
     */
    private suspend fun loadCover(context: Context, url: String): Bitmap? = try {
        // The size is capped at 256, and hardware bitmaps are disabled, so the result is an
        // ordinary bitmap that can be handed to the widget's image provider.
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(256)
            .allowHardware(false)
            // Consult AND populate the app's shared image cache, so the cover fetched for the app's
            // cover art is reused here (and vice versa) instead of downloading twice.
            .memoryCacheKey(CoverCache.key(url))
            .diskCacheKey(CoverCache.key(url))
            .build()
        // A non-success result, such as an error, leads to a null cover.
        val result = SingletonImageLoader.get(context).execute(request)
        (result as? SuccessResult)?.image?.toBitmap()
    } catch (_: Exception) {
        null
    }

    @Composable
    private fun WidgetContent(state: WidgetState, cover: Bitmap?) {
        val size = LocalSize.current
        // For example, at 250x140 the layout is tall; at 320x70 it is a strip with all three
        // buttons; at 180x70 it is a strip with play only.
        val tall = size.height >= Tall.height
        val wide = size.width >= Wider.width
        val context = LocalContext.current
        // The whole card opens MainActivity. Each control button has its own clickable for its
        // action.
        val open = actionStartActivity(Intent(context, MainActivity::class.java))

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .cornerRadius(24.dp)
                .background(Raised)
                .clickable(open)
                .padding(12.dp),
        ) {
            if (tall) {
                // Tall: cover on the left, content (with controls) stacked on the right.
                Row(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // The 88dp cover in the tall layout is roughly the height of two title lines,
                    // the subtitle and the button row.
                    Cover(cover, sizeDp = 88)
                    Spacer(GlanceModifier.width(12.dp))
                    Column(
                        modifier = GlanceModifier.defaultWeight().fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Titles(state, titleLines = 2)
                        Spacer(GlanceModifier.size(8.dp))
                        // The placeholder state shows only the texts, since there is nothing to
                        // control.
                        if (state.hasMedia) Controls(state)
                    }
                }
            } else {
                // Compact / wide strip: cover, title+artist, then controls (a wider strip gets
                // prev + next + play; a narrow one just play).
                Row(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    // The strip cover is 46dp, which fits the 70dp reference height minus the 12dp
                    // padding on each side.
                    Cover(cover, sizeDp = 46)
                    Spacer(GlanceModifier.width(10.dp))
                    Column(modifier = GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                        Titles(state, titleLines = 1)
                    }
                    Spacer(GlanceModifier.width(8.dp))
                    // The previous and next buttons appear only at 320dp width or more. Their 36dp
                    // boxes flank the 40dp play button.
                    if (state.hasMedia) {
                        if (wide) ControlButton(R.drawable.ic_skip_back_filled, "Previous", PreviousAction::class.java, false, 36)
                        ControlButton(
                            icon = if (state.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
                            description = if (state.isPlaying) "Pause" else "Play",
                            action = TogglePlayAction::class.java,
                            filled = true,
                            box = 40,
                        )
                        if (wide) ControlButton(R.drawable.ic_skip_forward_filled, "Next", NextAction::class.java, false, 36)
                    }
                }
            }
        }
    }

    @Composable
    private fun Cover(cover: Bitmap?, sizeDp: Int) {
        // The placeholder uses the same size and corner radius as the image, so the layout does
        // not shift when a cover arrives.
        if (cover != null) {
            Image(
                provider = ImageProvider(cover),
                contentDescription = null,
                modifier = GlanceModifier.size(sizeDp.dp).cornerRadius(12.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = GlanceModifier.size(sizeDp.dp).cornerRadius(12.dp).background(Sunken),
                contentAlignment = Alignment.Center,
            ) {
                musicIcon()
            }
        }
    }

    @Composable
    private fun Titles(state: WidgetState, titleLines: Int) {
        Text(
            text = state.title,
            style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            maxLines = titleLines,
        )
        // A blank subtitle, such as a track with no artist, is omitted instead of leaving an empty
        // line.
        if (state.subtitle.isNotBlank()) {
            Text(
                text = state.subtitle,
                style = TextStyle(color = InkMuted, fontSize = 13.sp),
                maxLines = 1,
            )
        }
    }

    @Composable
    private fun Controls(state: WidgetState) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tall layout always shows all three buttons. Previous and next use 34dp boxes
            // here.
            ControlButton(R.drawable.ic_skip_back_filled, "Previous", PreviousAction::class.java, false, 34)
            ControlButton(
                icon = if (state.isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled,
                description = if (state.isPlaying) "Pause" else "Play",
                action = TogglePlayAction::class.java,
                filled = true,
                box = 40,
            )
            ControlButton(R.drawable.ic_skip_forward_filled, "Next", NextAction::class.java, false, 34)
        }
    }

    @Composable
    private fun ControlButton(
        icon: Int,
        description: String,
        action: Class<out ActionCallback>,
        filled: Boolean,
        box: Int,
    ) {
        // box sets the touch target. The filled variant draws a circle inset by 4dp with half that
        // size as its radius, so box 40 gives a 36dp circle with an 18dp radius. The glyph is 20dp
        // in both variants.
        Box(
            modifier = GlanceModifier.size(box.dp).clickable(actionRunCallback(action)),
            contentAlignment = Alignment.Center,
        ) {
            if (filled) {
                // Accent circle behind the glyph.
                Box(
                    modifier = GlanceModifier.size((box - 4).dp).cornerRadius(((box - 4) / 2).dp).background(Accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        provider = ImageProvider(icon),
                        contentDescription = description,
                        modifier = GlanceModifier.size(20.dp),
                        colorFilter = ColorFilter.tint(OnAccent),
                    )
                }
            } else {
                Image(
                    provider = ImageProvider(icon),
                    contentDescription = description,
                    modifier = GlanceModifier.size(20.dp),
                    colorFilter = ColorFilter.tint(Ink),
                )
            }
        }
    }
}

/*
 * Gathers reusable composable lambdas for screens: four lazy-list section headers, plus a title
 * and a cancel button for quiet hours. Keeping them as object fields hands callers the same lambda
 * instance each time.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.lanlania.player.QuietHours
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteTextButton

internal object ScreenSlots {
  val artistsHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Artists") }

  val albumsHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Albums") }

  val playlistsHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Playlists") }

  val songsHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Songs") }

  /**
   * This lambda has no receiver, unlike the headers, so it can fill a plain composable slot
   * outside a lazy list.
   */
  val quietHoursTitle:
    @Composable
    (() -> Unit) =
      @Composable {
        Text(
          text = "\uD83E\uDD2B Quiet hours",
          style = Kente.type.title,
        )
      }

  val quietHoursCancel:
    @Composable
    (() -> Unit) =
      @Composable {
        // Pressing Cancel only calls QuietHours.dismiss(), and the button holds no local state.
        KenteTextButton(
          text = "Cancel",
          onClick = {
            QuietHours.dismiss()
          },
        )
      }
}

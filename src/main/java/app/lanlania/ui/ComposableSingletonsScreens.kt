package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.lanlania.player.QuietHours
import app.lanlania.ui.theme.Kente
import app.lanlania.ui.theme.KenteTextButton

/**
 * As in the library object, each value is created once and the same instance is returned on every
 * read.
 */
internal object ComposableSingletonsScreens {
  val `lambda-1`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Artists") }

  val `lambda-2`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Albums") }

  val `lambda-3`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Playlists") }

  val `lambda-4`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Songs") }

  /**
   * These take no receiver, so they fit plain () -> Unit slots rather than lazy list items.
   */
  val `lambda-5`:
    @Composable
    (() -> Unit) =
      @Composable label@ {
        Text(
          text = "\uD83E\uDD2B Quiet hours",
          style = Kente.type.title,
        )
      }

  val `lambda-6`:
    @Composable
    (() -> Unit) =
      @Composable label@ {
        KenteTextButton(
          text = "Cancel",
          onClick = label@ {
            QuietHours.dismiss()
          },
        )
      }
}

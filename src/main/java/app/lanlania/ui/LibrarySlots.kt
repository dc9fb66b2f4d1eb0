/*
 * Holds prebuilt composable lambdas for the library screens' lazy grids and lists. Each one lives
 * in a field of a single object, so every caller passes the same lambda instance. Grid slots take
 * LazyGridItemScope and list slots take LazyItemScope, so each one fits only the matching item
 * builder.
 */
package app.lanlania.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.lanlania.ui.theme.Space

internal object LibrarySlots {
  val albumsHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Albums") }

  val songsHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Songs") }

  val favoritesHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Favorites") }

  val genresHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Genres") }

  /**
   * The receiver is LazyItemScope, not the grid scope, so this header goes in a lazy list's item
   * block.
   */
  val yourStationsHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Your stations") }

  val radioMessage:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable {
        // Space.s4 of vertical padding separates the rotating text from neighbouring items.
        // RotatingMessage draws from the FunMessages.radio set.
        RotatingMessage(FunMessages.radio, Modifier.padding(vertical = Space.s4))
      }

  val internetRadioHeader:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable { SectionHeader("Internet radio") }

  val topSongsHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Top songs") }

  /**
   * Same header text as albumsHeader but a separate instance, so editing one leaves the other
   * unchanged.
   */
  val artistAlbumsHeader:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable { SectionHeader("Albums") }

  val jwMessage:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable {
        RotatingMessage(FunMessages.jw, Modifier.padding(vertical = Space.s4))
      }

  val bottomSpacer:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable {
        // Adds Space.s8 of empty height after the last item it is placed under.
        Spacer(Modifier.height(Space.s8))
      }
}

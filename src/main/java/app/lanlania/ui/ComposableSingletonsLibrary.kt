package app.lanlania.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.lanlania.ui.theme.Space

/**
 * Each value is built once, on first use of this object, so every read returns the same lambda
 * instance.
 */
internal object ComposableSingletonsLibrary {
  /**
   * The receiver type decides where a lambda fits: LazyGridItemScope ones only in grid items,
   * LazyItemScope ones only in list items.
   */
  val `lambda-1`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Albums") }

  val `lambda-2`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Songs") }

  val `lambda-3`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Favorites") }

  val `lambda-4`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Genres") }

  val `lambda-5`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Your stations") }

  val `lambda-6`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ {
        RotatingMessage(FunMessages.radio, Modifier.padding(vertical = Space.s4))
      }

  val `lambda-7`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Internet radio") }

  val `lambda-8`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Top songs") }

  /**
   * Same header text as lambda-1 but a separate instance, so editing one leaves the other
   * unchanged.
   */
  val `lambda-9`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ { SectionHeader("Albums") }

  val `lambda-10`:
    @Composable
    (LazyGridItemScope.() -> Unit) =
      @Composable label@ {
        RotatingMessage(FunMessages.jw, Modifier.padding(vertical = Space.s4))
      }

  val `lambda-11`:
    @Composable
    (LazyItemScope.() -> Unit) =
      @Composable label@ {
        Spacer(Modifier.height(Space.s8))
      }
}

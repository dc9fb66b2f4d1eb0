/*
 * Defines the library view modes, each pairing a display label with a drawable icon resource.
 */
package app.lanlania.ui

import androidx.annotation.DrawableRes

import app.lanlania.R

/** Library view mode. */
enum class Layout(val label: String, @DrawableRes val icon: Int) {
    Grid("Grid", R.drawable.ic_layout_grid),
    Compact("Compact", R.drawable.ic_layout_compact),
    List("List", R.drawable.ic_layout_list),
}

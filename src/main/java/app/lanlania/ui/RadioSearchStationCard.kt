/*
 * Builds a lazy-list item lambda that captures items and vm and renders RadioStationSearchCard for
 * each index.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.lanlania.data.RadioStation

fun RadioSearchStationCard(
    items: List<RadioStation>,
    vm: MainViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index -> RadioStationSearchCard(items, index, vm) }

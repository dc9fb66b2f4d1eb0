package app.lanlania.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.lanlania.data.Artist

/** Artist row in the search results; tapping opens the artist page. */
internal class SearchArtistRow(
    private val items: List<Artist>,
    private val vm: MainViewModel,
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Records whether scope changed, unless the caller already gave that state in bits 0x6.
        val changed =
            if (i1 and 0x6 == 0) {
                i1 or (if (composer.changed(scope)) 0x4 else 0x2)
            } else {
                i1
            }
        // Does the same for the index, using bits 0x30.
        val changed2 =
            if (i1 and 0x30 == 0) {
                changed or (if (composer.changed(i)) 0x20 else 0x10)
            } else {
                changed
            }
        // The row is skipped when both scope and index are reported unchanged.
        if (composer.shouldExecute(changed2 and 0x93 != 0x92, changed2 and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed2,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val artist = items[i]
            composer.startReplaceGroup(-1503802579)
            sourceInformation(
                composer,
                "CN(artist)*305@13470L38,300@13211L316:Screens.kt#2xfjyv",
            )
            // Falls back to the cached artist cover when the artist has none of its own
            val coverUrl2 = vm.coverUrl(artist.coverArt ?: vm.artistCovers[artist.id], 200)
            val name = artist.name
            val summary = artist.summary
            sourceInformationMarkerStart(composer, -1433975072, "CC(remember):Screens.kt#9igjgp")
            // Keyed on vm and the artist instance, so tapping always opens the artist now shown in
            // this row.
            val invalid = composer.changedInstance(vm) or composer.changedInstance(artist)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                rememberedValue = { vm.open(Detail.ArtistPage(artist)) }
                composer.updateRememberedValue(rememberedValue)
            }
            val onOpen = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Artist rows pass no duration and no more action, and are never marked as current.
            ResultRow(coverUrl2, name, summary, onOpen, null, false, null, true, composer, 0xC00000, 0x70)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

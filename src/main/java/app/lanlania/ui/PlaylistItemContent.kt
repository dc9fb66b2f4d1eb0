package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.lanlania.data.Playlist

internal class PlaylistItemContent(
    val items: List<Playlist>,
    val vm: MainViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$itemsIndexed`: LazyItemScope,
        i: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        @Suppress("NAME_SHADOWING") var `$changed` = `$changed`
        sourceInformation(`$composer`, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Bits 0b0110 track the scope; if the caller left them unset, ask the composer (0b0100
        // means changed, 0b0010 means the same).
        if (`$changed` and 0b0110 == 0) `$changed` =
            `$changed` or if (`$composer`.changed(`$this$itemsIndexed`)) 0b0100 else 0b0010
        // Bits 0b00110000 do the same for the index, with 0b00100000 meaning changed.
        if (`$changed` and 0b00110000 == 0) `$changed` =
            `$changed` or if (`$composer`.changed(i)) 0b00100000 else 0b00010000
        // The body is skipped only when the scope and index are both known unchanged; otherwise
        // the row is recomposed.
        if (`$composer`.shouldExecute(`$changed` and 0b10010011 != 0b10010010, `$changed` and 0b0001)) {
            if (isTraceInProgress()) traceEventStart(
                2039820996,
                `$changed`,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
            )
            // Throws if i is outside items.
            val playlist = items[i]
            // Must pair with endReplaceGroup below on every path that reaches here.
            `$composer`.startReplaceGroup(2142520665)
            sourceInformation(`$composer`, "CN(playlist)*327@14492L42,323@14236L317:Screens.kt#2xfjyv")
            // Click handler is cached and rebuilt only when vm or playlist changes
            sourceInformationMarkerStart(`$composer`, 346216151, "CC(remember):Screens.kt#9igjgp")
            // `or` rather than `||` so both checks always run and the composer's slots stay
            // aligned.
            val invalid = `$composer`.changedInstance(vm) or `$composer`.changedInstance(playlist)
            var remembered = `$composer`.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = { vm.playPlaylist(playlist) }
                `$composer`.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            ResultRow(
                coverUrl = vm.coverUrl(
                    playlist.coverArt,
                    200
                ),
                title = playlist.name,
                subtitle = playlist.songCount.toString() + " song" + (if (playlist.songCount == 1) "" else "s"),
                onClick = onClick
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}

package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.lanlania.data.Album

internal class AlbumItemContent(
    val items: List<Album>,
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
            val album = items[i]
            // Must pair with endReplaceGroup below on every path that reaches here.
            `$composer`.startReplaceGroup(-1059520863)
            sourceInformation(`$composer`, "CN(album)*316@13944L23,312@13753L233:Screens.kt#2xfjyv")
            // Click handler is cached and rebuilt only when vm or album changes
            sourceInformationMarkerStart(`$composer`, -1696740176, "CC(remember):Screens.kt#9igjgp")
            // `or` rather than `||` so both checks always run and the composer's slots stay
            // aligned.
            val invalid = `$composer`.changedInstance(vm) or `$composer`.changedInstance(album)
            var remembered = `$composer`.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = { vm.playAlbum(album) }
                `$composer`.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            // Cover art is requested at size 200.
            ResultRow(
                coverUrl = vm.coverUrl(album.coverArt, 200),
                title = album.name,
                subtitle = album.artist,
                onClick = onClick
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}

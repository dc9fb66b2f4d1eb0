package app.lanlania.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.lanlania.data.Track

/**
 * Song row in the search results: cover, title, "artist · album" subtitle and duration.
 * Tapping plays the song at its index; the more action opens the song actions sheet.
 */
internal class SearchSongRow(
    private val items: List<Track>,
    private val vm: MainViewModel,
    private val currentId: String?,
    private val sheets: SheetActions,
) :
    (androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // If the caller left bits 0x6 clear, compare scope here: 0x4 when changed, 0x2 when not.
        val changed =
            if (i1 and 0x6 == 0) {
                i1 or (if (composer.changed(scope)) 0x4 else 0x2)
            } else {
                i1
            }
        // Same for the index in bits 0x30: 0x20 when changed, 0x10 when not.
        val changed2 =
            if (i1 and 0x30 == 0) {
                changed or (if (composer.changed(i)) 0x20 else 0x10)
            } else {
                changed
            }
        // Skips the body when scope and index are both reported unchanged, that is when the masked
        // flags equal 0x92.
        if (composer.shouldExecute(changed2 and 0x93 != 0x92, changed2 and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed2,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val track = items[i]
            composer.startReplaceGroup(1605663570)
            sourceInformation(
                composer,
                "CN(index,track)*340@15164L28,341@15228L41,334@14778L510:Screens.kt#2xfjyv",
            )
            val coverUrlQ = vm.coverUrl(track.coverArt, 200)
            val title = track.title
            // Blank parts are dropped so no stray separator shows, and a single part stands alone.
            // With both blank the subtitle is empty.
            val subtitle =
                listOf(track.artist, track.album)
                    .filter { it.isNotBlank() }
                    .joinToString(" \u00b7 ")
            // Multiplied by a Long 1000 before formatting, so 215 becomes 215000.
            val dur = formatTime((track.duration * 1000L))
            val isCurrent = track.id == currentId
            sourceInformationMarkerStart(composer, -2026402513, "CC(remember):Screens.kt#9igjgp")
            // Rebuilds the click lambda when vm or the index changes, so a reused row never plays
            // a stale index.
            val invalid =
                composer.changedInstance(vm) or
                    ((changed2 and 0x70 xor 0x30) > 0x20 && composer.changed(i) ||
                        changed2 and 0x30 == 0x20)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                rememberedValue = { vm.playSearchSong(i) }
                composer.updateRememberedValue(rememberedValue)
            }
            val onClick = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -2026400452, "CC(remember):Screens.kt#9igjgp")
            // Rebuilds when sheets or the track instance changes, so the sheet always targets the
            // track now shown.
            val invalid2 = composer.changedInstance(sheets) or composer.changedInstance(track)
            var rememberedValue2 = composer.rememberedValue()
            if (invalid2 || rememberedValue2 === Composer.Companion.Empty) {
                rememberedValue2 = { sheets.songActions(SongTarget(track)) }
                composer.updateRememberedValue(rememberedValue2)
            }
            val onMore = rememberedValue2 as () -> Unit
            sourceInformationMarkerEnd(composer)
            ResultRow(
                coverUrlQ,
                title,
                subtitle,
                onClick,
                dur,
                isCurrent,
                onMore,
                false,
                composer,
                0,
                0x80,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

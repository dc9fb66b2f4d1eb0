package app.lanlania.player

// Seek command codes that are treated as previous / next.
private const val CMD_SEEK_TO_PREVIOUS = 7
private const val CMD_SEEK_TO_PREVIOUS_ALT = 6
private const val CMD_SEEK_TO_NEXT = 9
private const val CMD_SEEK_TO_NEXT_ALT = 8

// Position value meaning "unset"; such a seek starts at 0.
private const val TIME_UNSET = Long.MIN_VALUE + 1

internal suspend fun UpnpPlayer.handleSeek(seekCommand: Int, mediaItemIndex: Int, positionMs: Long) {
    val isNext = seekCommand == CMD_SEEK_TO_NEXT || seekCommand == CMD_SEEK_TO_NEXT_ALT
    val isPrevious = seekCommand == CMD_SEEK_TO_PREVIOUS || seekCommand == CMD_SEEK_TO_PREVIOUS_ALT
    val sameItem = mediaItemIndex == currentIndex()
    val seekTo = if (positionMs == TIME_UNSET) 0L else positionMs
    // An external source only takes in-place seeks; next and previous are dropped.
    if (external != null) {
        if (!isNext && !isPrevious) runCommand {
            client.seek(hms(seekTo))
            positionMillis = seekTo
        }
        return
    }
    // While a load is pending, a seek within the current item only updates the position.
    if (loadPending && sameItem && !isNext && !isPrevious) {
        positionMillis = seekTo
        return
    }
    runCommand {
        when {
            // With no next entry, the command does nothing.
            isNext -> nextEntry(handoffAllowed = true)?.let { switchTo(it) }
            // Previous on the current item rewinds it to 0 instead of switching.
            isPrevious && sameItem -> {
                client.seek(hms(0))
                positionMillis = 0
            }

            // Without a previous entry, falls back to the requested index if it exists.
            isPrevious -> {
                (previousEntry() ?: entries.getOrNull(mediaItemIndex))?.let { switchTo(it) }
            }

            sameItem -> {
                // Seek within the current item instead of restarting it.
                client.seek(hms(seekTo))
                positionMillis = seekTo
            }

            else -> entries.getOrNull(mediaItemIndex)?.let { switchTo(it) }
        }
    }
}

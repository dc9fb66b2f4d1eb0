/*
 * Plays the folder node's allSongs list starting from index zero.
 */
package app.lanlania.ui

import app.lanlania.data.FolderNode
import app.lanlania.player.PlaybackManager

internal class PlayFolderAction(private val node: FolderNode) {
    suspend fun run() {
        PlaybackManager.play(node.allSongs(), 0)
    }
}

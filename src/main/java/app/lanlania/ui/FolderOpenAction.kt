/*
 * A no-argument callback that opens the folder page at the captured folder's path.
 */
package app.lanlania.ui

import app.lanlania.data.FolderNode

class FolderOpenAction(
    private val vm: MainViewModel,
    private val folder: FolderNode,
) : () -> Unit {
    override fun invoke() {
        vm.open(Detail.FolderPage(folder.path))
    }
}

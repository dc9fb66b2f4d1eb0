/*
 * No-argument function object that calls MainViewModel.dismissNotice each time it is invoked.
 */
package app.lanlania.ui

internal class DismissNoticeRef(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissNotice()
    }
}

/*
 * No-argument function object that calls MainViewModel.quietPlayOnPhone each time it is invoked.
 */
package app.lanlania.ui

internal class QuietPlayOnPhoneRef(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.quietPlayOnPhone()
    }
}

/*
 * No-argument function object that calls MainViewModel.quietPlayAnyway each time it is invoked.
 */
package app.lanlania.ui

internal class QuietPlayAnywayRef(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.quietPlayAnyway()
    }
}

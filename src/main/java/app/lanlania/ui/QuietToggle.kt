/*
 * Wraps vm as a no-argument callback that calls toggleQuiet when invoked.
 */
package app.lanlania.ui

internal class QuietToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleQuiet()
}

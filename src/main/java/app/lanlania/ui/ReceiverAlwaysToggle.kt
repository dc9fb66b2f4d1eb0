/*
 * Wraps vm as a no-argument callback that calls toggleReceiverAlways when invoked.
 */
package app.lanlania.ui

internal class ReceiverAlwaysToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleReceiverAlways()
}

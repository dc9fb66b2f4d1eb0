/*
 * Wraps vm as a no-argument callback that calls toggleReceiverKeepScreenOn when invoked.
 */
package app.lanlania.ui

internal class ReceiverKeepScreenOnToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleReceiverKeepScreenOn()
}

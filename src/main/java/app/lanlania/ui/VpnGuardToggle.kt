/*
 * Wraps vm as a no-argument callback that calls toggleVpnGuard when invoked.
 */
package app.lanlania.ui

internal class VpnGuardToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleVpnGuard()
}

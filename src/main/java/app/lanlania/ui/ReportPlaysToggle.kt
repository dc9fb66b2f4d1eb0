/*
 * Wraps vm as a no-argument callback that calls toggleReportPlays when invoked.
 */
package app.lanlania.ui

internal class ReportPlaysToggle(val vm: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = vm.toggleReportPlays()
}

package app.lanlania.ui

/**
 * Zero-argument callback forwarding to toggleReportPlays on the held view model.
 */
internal class ReportPlaysToggle(val receiver: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.toggleReportPlays()
}

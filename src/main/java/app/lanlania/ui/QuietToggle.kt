package app.lanlania.ui

/**
 * Zero-argument callback forwarding to toggleQuiet on the held view model.
 */
internal class QuietToggle(val receiver: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.toggleQuiet()
}

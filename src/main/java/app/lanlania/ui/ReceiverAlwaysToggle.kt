package app.lanlania.ui

/**
 * Zero-argument callback forwarding to toggleReceiverAlways on the held view model.
 */
internal class ReceiverAlwaysToggle(val receiver: MainViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.toggleReceiverAlways()
}

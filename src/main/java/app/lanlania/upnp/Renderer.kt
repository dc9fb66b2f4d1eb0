package app.lanlania.upnp

/** A network (UPnP) renderer. `udn` is the UPnP device UDN; empty when unknown. */
data class Renderer(val name: String, val avTransportControlUrl: String, val renderingControlUrl: String?, val udn: String = "") {
    /** The device key: the UDN, or the AVTransport control URL when the UDN is blank. */
    val id: String get() = udn.ifBlank { avTransportControlUrl }
}

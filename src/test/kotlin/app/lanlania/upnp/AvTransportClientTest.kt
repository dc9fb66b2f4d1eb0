/*
 * Runs the renderer.py script as a local renderer on a free port and checks how AvTransportClient
 * reports its answers. A refused action becomes an IllegalStateException that names the device,
 * the action and the UPnP error code. A renderer that is no longer running gives an IOException
 * instead.
 */
package app.lanlania.upnp

import app.lanlania.Stubs
import app.lanlania.data.ServerConfig
import app.lanlania.data.SubsonicClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvTransportClientTest {
    @Test fun theRenderersFaultsBecomeErrorsAndADeadOneAnIoError() = runBlocking {
        val (port, process) = Stubs.start("renderer.py", "0")
        val base = "http://127.0.0.1:$port"
        val client = AvTransportClient(Renderer("Porch Speaker", "$base/ctl/av", "$base/ctl/rc"))
        try {
            // With nothing loaded, Play is refused with error 701.
            val nothingLoaded = assertThrows(IllegalStateException::class.java) { runBlocking { client.play() } }
            assertEquals("Porch Speaker refused Play (UPnP error 701: Transition not available)", nothingLoaded.message)
            client.setUri(SubsonicClient(ServerConfig(Stubs.music, "demo", "sesame")).streamUrl("s8"), "Night Insects", "The Harmattan", "wav", null)
            val pastTheEnd = assertThrows(IllegalStateException::class.java) { runBlocking { client.seek(60_000) } }
            assertTrue(pastTheEnd.message!!, "711" in pastTheEnd.message!!)
            client.seek(5_000)
            assertEquals(5_000L, client.position().relTimeMs)
            assertEquals("STOPPED", client.transportState())
        } finally {
            // The process is stopped and awaited before the last call, so that call meets a closed
            // port.
            process.destroy()
            process.waitFor()
        }
        assertThrows(IOException::class.java) { runBlocking { client.stop() } }
        // Makes runBlocking yield Unit. Otherwise the test would return the IOException from
        // assertThrows, and JUnit rejects test methods that do not return void.
        Unit
    }
}

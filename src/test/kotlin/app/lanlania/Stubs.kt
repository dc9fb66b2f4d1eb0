package app.lanlania

import java.io.File
import java.net.ServerSocket

/** Starts the stand-ins in stubs/ once per test run, each on a free port of 127.0.0.1. */
object Stubs {
    val music: String by lazy { "http://127.0.0.1:${start("music_server.py").first}" }

    /** The renderer answers the search on the SSDP port that the tests give the app. */
    val renderer: String by lazy { "http://127.0.0.1:${start("renderer.py", System.getProperty("lanlania.ssdp.port")).first}" }

    /** The Snapcast server's JSON-RPC and stream sit on their fixed ports, which the app asks on 127.0.0.1. */
    val snapcast: Int by lazy { start("snapserver.py", "1704", port = 1780).first }

    /** The radio directory, which the app reaches through the lanlania.radio.hosts setting. */
    val radio: String by lazy {
        "http://127.0.0.1:${start("radio_directory.py").first}".also { System.setProperty("lanlania.radio.hosts", it) }
    }

    /** The reading site, which the app reaches through the lanlania.jw.host and lanlania.wol.host settings. */
    val readingSite: String by lazy {
        "http://127.0.0.1:${start("reading_site.py").first}".also {
            System.setProperty("lanlania.jw.host", it); System.setProperty("lanlania.wol.host", it)
        }
    }

    /** Starts [script] with the port first and [extra] after it; the process is the caller's to stop. */
    fun start(script: String, vararg extra: String, port: Int = ServerSocket(0).use { it.localPort }): Pair<Int, Process> {
        val process = ProcessBuilder("python3", File("stubs", script).path, port.toString(), *extra)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val first = process.inputStream.bufferedReader().readLine()
        check(first != null && "127.0.0.1" in first) { "$script did not start: $first" }
        return port to process
    }
}

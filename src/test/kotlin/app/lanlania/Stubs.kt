package app.lanlania

import java.io.File
import java.net.ServerSocket

/** Starts the stand-ins in stubs/ once per test run, each on a free port of 127.0.0.1. */
object Stubs {
    val music: String by lazy { "http://127.0.0.1:${start("music_server.py")}" }

    private fun start(script: String, vararg extra: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", File("stubs", script).path, port.toString(), *extra)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val first = process.inputStream.bufferedReader().readLine()
        check(first != null && "127.0.0.1" in first) { "$script did not start: $first" }
        return port
    }
}

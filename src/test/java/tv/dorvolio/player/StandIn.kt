package tv.dorvolio.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Starts stubs/server.py once per test JVM on a free port of this machine and points the app's config setting at it. */
object StandIn {
    val url: String by lazy {
        // Port 0 lets the script choose a free port; its first output line must be that port
        // number.
        val process = ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start()
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:${process.inputStream.bufferedReader().readLine()}".also { System.setProperty("remote.config.url", "$it/app-config/app-config.json") }
    }

    /** A throwaway server on a free port that answers every request with answer(query); returns its address. */
    fun serve(answer: (String) -> String): String {
        // Port 0 binds a free port; backlog 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 200; a request without a query is passed as an empty string.
        server.createContext("/") { ex -> val body = answer(ex.requestURI.query.orEmpty()).toByteArray(); ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }
}

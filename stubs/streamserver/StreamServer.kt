// Stand-in for the stream's server, which can't be had: serves GET /posts/<id> from the file
// <id> in the given folder, on this machine's loopback address.
package streamserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StreamServer(private val dir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = server.address.port

    init {
        server.createContext("/posts/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/posts/"))
            val body = if (file.isFile && file.parentFile == dir) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

// Stand-in for the lobby server: a small HTTP server on this machine. POST /sessions opens a session with a fresh id
// and answers its id and join link, one a line; POST /sessions/{id}/events keeps a guest event of a known session.
// An unknown session or route is refused. It prints each request it serves.
package lobby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyServer private constructor(private val server: HttpServer) {
  val url = "http://localhost:${server.address.port}"
  private val sessions = ConcurrentHashMap<String, MutableList<String>>()

  /** The guest events that the session [sessionId] got, in order. */
  fun events(sessionId: String): List<String> = sessions[sessionId]?.toList() ?: emptyList()

  fun stop() = server.stop(0)

  private fun serve(exchange: HttpExchange) {
    val route = exchange.requestURI.path.trim('/').split('/')
    val post = exchange.requestMethod == "POST"
    val (status, answer) = when {
      post && route == listOf("sessions") -> UUID.randomUUID().toString().let { id ->
        sessions[id] = Collections.synchronizedList(ArrayList())
        200 to "$id\n$url/join/$id"
      }
      post && route.size == 3 && route[0] == "sessions" && route[2] == "events" -> when (val events = sessions[route[1]]) {
        null -> 404 to "unknown session ${route[1]}"
        else -> 200 to URLDecoder.decode(String(exchange.requestBody.readAllBytes()), Charsets.UTF_8).also { events += it }
      }
      else -> 404 to "no such route"
    }
    println("lobby: ${exchange.requestMethod} ${exchange.requestURI} -> $status ${answer.replace('\n', ' ')}")
    val bytes = answer.toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    const val DEFAULT_PORT = 8765

    /** Starts a lobby on [port] of this machine; port 0 takes a free one. */
    fun start(port: Int = DEFAULT_PORT): LobbyServer {
      val server = HttpServer.create(InetSocketAddress(port), 0)
      return LobbyServer(server).also { lobby ->
        server.createContext("/") { lobby.serve(it) }
        server.start()
      }
    }
  }
}

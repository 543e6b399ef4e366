/*
 * Reports guest connect and disconnect events of one lobby session as form-encoded POSTs to the
 * lobby's events endpoint, and builds the client moniker from product code and version. Both event
 * methods go through send, which blocks until the lobby answers and throws IOException on any
 * status but 200, so callers must expect a report to fail.
 */
package com.intellij.cwm.backend.analytics

import com.jetbrains.codeWithMe.client.ClientInfo
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Sends the guest events of lobby session [sessionId] to the lobby server at [lobbyUrl]; a refused event throws. */
class AnalyticsBackendListener(private val lobbyUrl: String, private val sessionId: String) {
  private val client = HttpClient.newHttpClient()

  fun onGuestConnected(transport: String, clientAnonymizedInstallId: String, clientMoniker: String?, userSubject: String?) =
    send("connected", "transport" to transport, "installId" to clientAnonymizedInstallId, "moniker" to clientMoniker,
         "userSubject" to userSubject)

  fun onGuestDisconnected(transport: String, durationMillis: Long, reason: String?, clientAnonymizedInstallId: String,
                          clientMoniker: String?, userSubject: String?) =
    send("disconnected", "transport" to transport, "durationMillis" to durationMillis, "reason" to reason,
         "installId" to clientAnonymizedInstallId, "moniker" to clientMoniker, "userSubject" to userSubject)

  private fun send(event: String, vararg fields: Pair<String, Any?>) {
    // Null fields are dropped, so a missing moniker or reason leaves its key out, and only values
    // are URL-encoded: onGuestConnected("RELAY", "x", null, "alice") sends
    // event=connected&transport=RELAY&installId=x&userSubject=alice.
    val body = (listOf<Pair<String, Any?>>("event" to event) + fields).filter { it.second != null }
      .joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value.toString(), Charsets.UTF_8) }
    val request = HttpRequest.newBuilder(URI("$lobbyUrl/sessions/$sessionId/events"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    // Only 200 counts as accepted: even another 2xx status throws, with the status and body in the
    // message.
    if (response.statusCode() != 200) {
      throw IOException("The lobby refused the $event event of session $sessionId: ${response.statusCode()} ${response.body()}")
    }
  }
}

/** The client's product and version, as the lobby's statistics name clients. */
fun getClientMoniker(info: ClientInfo): String = "${info.productCode}-${info.version}"

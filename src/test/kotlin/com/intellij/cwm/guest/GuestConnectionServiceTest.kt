/*
 * Drives GuestConnectionService through a guest joining and leaving a project against a local
 * LobbyServer, taking stdout as the usage statistics and stderr as the log. The first test opens a
 * lobby session and checks the lobby's two event bodies and both statistics lines; the second
 * opens no session and expects three logged errors and no statistics. Both tests share one lobby,
 * stopped after all of them.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.license.LobbyConnector
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.client.ClientAwareConnection
import com.intellij.platform.split.connection.impl.client.ClientHandle
import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.rdserver.connection.BackendConnectionManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URL
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import lobby.LobbyServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestConnectionServiceTest {
  companion object {
    /**
     * Started on port 0; the tests read the address in use from lobby.url.
     */
    private val lobby = LobbyServer.start(0)

    @JvmStatic
    @AfterAll
    fun stopLobby() = lobby.stop()
  }

  /** Lets a guest join [project] and leave, as the host does; answers what the usage statistics and the log printed. */
  private fun joinAndLeave(project: Project, whileJoined: suspend () -> Unit = { delay(500) }): Pair<String, String> {
    val statistics = ByteArrayOutputStream()
    val log = ByteArrayOutputStream()
    // The original streams are kept so that the finally block can restore them even when the guest
    // flow throws; autoflush makes each printed line reach the buffers.
    val (out, err) = System.out to System.err
    System.setOut(PrintStream(statistics, true))
    System.setErr(PrintStream(log, true))
    try {
      val session = ClientProjectSession(project, ClientId("guest-1"))
      val connections = BackendConnectionManager.getInstance(project)
      // The guest joins over relay with install id "install-1" as product "client" 1.0 for user
      // alice; the first test expects moniker "client-1.0" and no raw "install-1" in the lobby's
      // event.
      connections.guestJoined(session, ClientAwareConnection(ClientLinkInfo(TransportType.RELAY, "install-1"),
                                                             ClientHandle(ClientInfo("client", "1.0", "alice"))))
      runBlocking {
        // coroutineScope makes runBlocking wait for coroutines the service starts in this scope,
        // so all output is captured before the streams are restored.
        coroutineScope {
          val service = GuestConnectionService(session, this)
          service.connect()
          whileJoined()
          // The guest is removed before logDisconnect, which is why the disconnect line expects
          // guests=0.
          connections.guestLeft(session)
          service.logDisconnect()
        }
      }
    }
    finally {
      System.setOut(out)
      System.setErr(err)
    }
    return statistics.toString() to log.toString()
  }

  @Test
  fun `a guest joining and leaving reaches the lobby and the usage statistics`() {
    // The lobby setting must point at the local server before the project opens, since fetchUri
    // falls back to it.
    ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)!!.setLobbyUrlToPropertiesComponent(URL(lobby.url))
    val project = ApplicationManager.getApplication().openProject("guests")
    LobbyConnector.getInstance(project).fetchUri().toCompletableFuture().get()
    val sessionId = BackendJoinLinkManager.getInstance(project).getCurrentSessionId()!!

    val (statistics, _) = joinAndLeave(project) {
      // Waits up to five seconds for the connect event to reach the lobby, then 50 ms more, so the
      // guest stays joined at least 50 ms; the pattern below accepts durations from 50 upward.
      withTimeout(5000) { while (lobby.events(sessionId).isEmpty()) delay(20) }
      delay(50)
    }

    val (connected, disconnected) = lobby.events(sessionId)
    assertTrue(connected.startsWith("event=connected&transport=RELAY&installId="), connected)
    assertTrue(connected.endsWith("&moniker=client-1.0&userSubject=alice") && "install-1" !in connected, connected)
    assertTrue(Regex("event=disconnected&transport=RELAY&durationMillis=([5-9]\\d|\\d{3,})&reason=.+&moniker=client-1.0&userSubject=alice")
                 .matches(disconnected), disconnected)
    assertTrue(statistics.contains("guest connected: session=$sessionId client=guest-1 guests=1 permissions=read_only transport=RELAY"), statistics)
    assertTrue(statistics.contains("guest disconnected: session=$sessionId client=guest-1 guests=0 minutes=0"), statistics)
  }

  @Test
  fun `without an opened session connect and logDisconnect log their errors and report nothing`() {
    val project = ApplicationManager.getApplication().openProject("no-session")

    val (statistics, log) = joinAndLeave(project)

    // With no session every report fails, and each failure is expected as one ERROR line under the
    // service's class name.
    assertEquals(3, log.lines().count { it.startsWith("ERROR [${GuestConnectionService::class.java.name}]") }, log)
    assertTrue(statistics.isEmpty(), statistics)
  }
}

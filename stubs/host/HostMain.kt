// The start: a short host program that does the IDE's part for the plug-in. It starts the lobby stand-in on this
// machine (on the lobby port property, else on its default port), points the lobby setting at it, opens a project so
// the declared startup activity runs with the -D properties given, lets one guest join and leave, and prints what the
// licence verifier answers.
package host

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.guest.GuestConnectionService
import com.intellij.cwm.license.LicenseVerifier
import com.intellij.cwm.license.LobbyConnector
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.startup.CodeWithMeStartupActivity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.client.ClientAwareConnection
import com.intellij.platform.split.connection.impl.client.ClientHandle
import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.rdserver.connection.BackendConnectionManager
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import lobby.LobbyServer

fun main() {
  val lobby = LobbyServer.start(System.getProperty(CodeWithMeStartupActivity.portPropertyKey)?.toInt() ?: LobbyServer.DEFAULT_PORT)
  try {
    val application = ApplicationManager.getApplication()
    application.getService(CodeWithMeSystemSettings::class.java)!!.setLobbyUrlToPropertiesComponent(URL(lobby.url))
    val project = application.openProject("shared-project")
    if (BackendJoinLinkManager.getInstance(project).getCurrentSessionId() == null) {
      // the startup activity opened no session: the user starts one, as from the IDE's menu
      println("host: join link " + LobbyConnector.getInstance(project).fetchUri().toCompletableFuture().get())
    }
    val session = ClientProjectSession(project, ClientId("guest-" + UUID.randomUUID()))
    val connection = ClientAwareConnection(ClientLinkInfo(TransportType.RELAY, UUID.randomUUID().toString()),
                                           ClientHandle(ClientInfo("guest-client", "1.0", "guest@localhost")))
    val connections = BackendConnectionManager.getInstance(project)
    runBlocking {
      coroutineScope {
        connections.guestJoined(session, connection)
        val service = GuestConnectionService(session, this)
        service.connect()
        delay(1000)
        connections.guestLeft(session)
        service.logDisconnect()
      }
    }
    val licence = LicenseVerifier.getInstance()
    println("licence: entries ${licence.getEntries()}, has licence ${licence.hasLicense()}, " +
            "valid ${licence.isLicenseValid()}, registry flag ${licence.isRegistryFlagSet()}")
  }
  finally {
    lobby.stop()
  }
}

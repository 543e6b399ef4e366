/*
 * Checks that a lobby port given as a system property makes LobbyConnector use a lobby on that
 * port, even though the stored setting points at a port where nothing listens. The link must come
 * from the local lobby and name the recorded session; fetchUri gets ten seconds.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.license.LobbyConnector
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import java.net.URL
import java.util.concurrent.TimeUnit
import lobby.LobbyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LobbyPortTest {
  @Test
  fun `the lobby port points the connector at that lobby on the default host`() {
    val lobby = LobbyServer.start(0)
    try {
      // nothing listens at the configured lobby: only the given port reaches one
      ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)!!.setLobbyUrlToPropertiesComponent(URL("http://localhost:1/"))
      System.setProperty(CodeWithMeStartupActivity.portPropertyKey, lobby.url.substringAfterLast(':'))

      val project = ApplicationManager.getApplication().openProject("lobby-port")

      val joinLink = LobbyConnector.getInstance(project).fetchUri().toCompletableFuture()[10, TimeUnit.SECONDS]
      assertEquals("${lobby.url}/join/${BackendJoinLinkManager.getInstance(project).getCurrentSessionId()}", joinLink.toString())
    }
    finally {
      lobby.stop()
    }
  }
}

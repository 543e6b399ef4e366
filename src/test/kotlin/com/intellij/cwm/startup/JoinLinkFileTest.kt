/*
 * Checks that opening a project runs the startup activity, which asks the configured lobby for a
 * session and writes its join link over an existing file named by a system property. The link must
 * be the lobby URL plus /join/ and the session id, and the stored join link data must yield an
 * analytics listener.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.license.BackendJoinLinkData
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import java.net.URL
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import lobby.LobbyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JoinLinkFileTest {
  @Test
  fun `the join link that the configured lobby opened replaces the old file`(@TempDir dir: Path) {
    val lobby = LobbyServer.start(0)
    try {
      val file = dir.resolve("join-link.txt").apply { writeText("an old link") }
      ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)!!.setLobbyUrlToPropertiesComponent(URL(lobby.url))
      // Both settings come before openProject, because the startup activities run inside it.
      System.setProperty("com.intellij.cwm.startupActivity.join.link.file", file.toString())

      val project = ApplicationManager.getApplication().openProject("join-link")

      val joinLinks = BackendJoinLinkManager.getInstance(project)
      val sessionId = joinLinks.getCurrentSessionId()!!
      assertEquals("${lobby.url}/join/$sessionId", file.readText())
      assertNotNull((joinLinks.getJoinLinkData() as BackendJoinLinkData).get()?.get())
    }
    finally {
      lobby.stop()
    }
  }
}

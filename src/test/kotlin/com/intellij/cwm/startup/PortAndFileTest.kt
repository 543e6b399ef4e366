/*
 * Checks that setting both a lobby port and a join link file makes the startup activity log an
 * error as the project opens, write no file and open no lobby session. Stderr is captured only
 * around openProject and then restored.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.application.ApplicationManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.exists
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PortAndFileTest {
  @Test
  fun `a lobby port with a join link file logs the activity's error and writes nothing`(@TempDir dir: Path) {
    val file = dir.resolve("join-link.txt")
    System.setProperty(CodeWithMeStartupActivity.portPropertyKey, "1")
    System.setProperty("com.intellij.cwm.startupActivity.join.link.file", file.toString())
    val log = ByteArrayOutputStream()
    val err = System.err
    System.setErr(PrintStream(log, true))
    val project = try {
      ApplicationManager.getApplication().openProject("port-and-file")
    }
    finally {
      System.setErr(err)
    }

    // The error must be an ERROR line under the startup activity's class name.
    assertTrue(log.toString().contains("ERROR [${CodeWithMeStartupActivity::class.java.name}]"), log.toString())
    assertFalse(file.exists())
    assertNull(BackendJoinLinkManager.getInstance(project).getCurrentSessionId())
  }
}

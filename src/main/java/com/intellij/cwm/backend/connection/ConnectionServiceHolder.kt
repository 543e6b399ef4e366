/*
 * A project service that hands back the project's BackendConnectionManager typed as Any, so a
 * caller must cast it to use it.
 */
package com.intellij.cwm.backend.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.BackendConnectionManager

/** Hands on the host's connection manager of the project. */
class ConnectionServiceHolder(private val project: Project) {
  fun get(): Any = BackendConnectionManager.getInstance(project)

  companion object {
    fun getInstance(project: Project): ConnectionServiceHolder = project.service()
  }
}

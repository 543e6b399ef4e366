package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The lobby session that this project opened last: its id and its join link data. */
class BackendJoinLinkManager {
  @Volatile
  private var session: Pair<String, Any>? = null

  fun getCurrentSessionId(): String? = session?.first

  fun getJoinLinkData(): Any? = session?.second

  internal fun setSession(sessionId: String, joinLinkData: Any) {
    session = sessionId to joinLinkData
  }

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}

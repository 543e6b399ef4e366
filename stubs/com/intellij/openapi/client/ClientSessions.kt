// Stand-in for the IDE host's client sessions: the sessions of the clients that joined a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind = ClientKind.GUEST)

object ClientSessionsManager {
  internal val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    sessions.filter { it.project == project && it.kind == kind }
}

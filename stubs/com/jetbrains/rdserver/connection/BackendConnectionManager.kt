// Stand-in for the IDE host's connection manager: the connections of the guests of a project. The host calls
// guestJoined and guestLeft; the parameters pass on a client's install id only anonymized (its SHA-256 digest).
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap

class BackendConnectionManager private constructor() {
  private val clientSessions = ClientSessions()

  fun getClientSessions(): ClientSessions = clientSessions

  fun getConnectionParameters(linkInfo: ClientLinkInfo): ConnectionParameters = ConnectionParameters(
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(linkInfo.clientInstallId.toByteArray())))

  fun guestJoined(session: ClientProjectSession, connection: SplitConnection) {
    clientSessions.connections[session.clientId] = connection
    ClientSessionsManager.sessions += session
  }

  fun guestLeft(session: ClientProjectSession) {
    ClientSessionsManager.sessions -= session
    clientSessions.connections.remove(session.clientId)?.close()
  }

  class ClientSessions {
    internal val connections = ConcurrentHashMap<ClientId, SplitConnection>()

    fun getSession(clientId: ClientId): ConnectionSession =
      ConnectionSession(connections[clientId] ?: throw IllegalStateException("$clientId has no connection"))
  }

  /** A client's session; this host keeps one connection a session, so the session holds it itself. */
  class ConnectionSession(private val connection: SplitConnection) {
    fun getConnectionHolder(): ConnectionSession = this

    fun getConnection(): SplitConnection = connection
  }

  class ConnectionParameters(private val clientAnonymizedInstallId: String) {
    fun getClientAnonymizedInstallId(): String = clientAnonymizedInstallId
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, BackendConnectionManager>()

    fun getInstance(project: Project): BackendConnectionManager = managers.computeIfAbsent(project) { BackendConnectionManager() }
  }
}

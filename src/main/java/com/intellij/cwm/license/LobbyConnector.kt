/*
 * Opens a lobby session for the project and completes with its join link, after recording the
 * session id and its analytics listener in BackendJoinLinkManager. The lobby is the one set by
 * configure, else the public lobby from the settings.
 */
package com.intellij.cwm.license

import com.intellij.cwm.backend.analytics.AnalyticsBackendListener
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletionStage

/** Opens lobby sessions for the project: at the lobby given to [configure], else at the configured public lobby. */
class LobbyConnector(private val project: Project) {
  private val client = HttpClient.newHttpClient()

  @Volatile
  private var lobbyUrl: String? = null

  fun configure(host: String, port: Int) {
    lobbyUrl = "http://$host:$port"
  }

  /** Asks the lobby to open a session, records it in [BackendJoinLinkManager] and completes with its join link. */
  fun fetchUri(): CompletionStage<URI> {
    val lobby = lobbyUrl ?: publicLobbyUrl()
    val request = HttpRequest.newBuilder(URI("$lobby/sessions")).POST(HttpRequest.BodyPublishers.noBody()).build()
    return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply { response ->
      check(response.statusCode() == 200) { "The lobby $lobby opened no session: ${response.statusCode()} ${response.body()}" }
      // The first line of the reply is the session id and the second the join link; a reply with
      // fewer than two lines throws here and fails the returned stage.
      val (sessionId, joinLink) = response.body().lines()
      BackendJoinLinkManager.getInstance(project).setSession(sessionId, BackendJoinLinkData(AnalyticsBackendListener(lobby, sessionId)))
      URI(joinLink)
    }
  }

  private fun publicLobbyUrl(): String {
    val config = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)?.currentConfig?.value
    // This runs before the request is sent, so a missing settings service or a Loading, Disabled
    // or Enterprise setting throws from fetchUri itself, not through the stage.
    check(config is LobbyServerConfiguration.Public) { "No public lobby server is configured: $config" }
    return config.url.serverURL.removeSuffix("/")
  }

  companion object {
    fun getInstance(project: Project): LobbyConnector = project.service()
  }
}

/*
 * Holds the lobby setting as a StateFlow that starts as Loading and is filled on an IO coroutine
 * from the stored URL, or from the default when none is stored. Setting a URL stores it and
 * publishes it at once.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The lobby setting: [currentConfig] is [LobbyServerConfiguration.Loading] until the stored lobby URL is read. */
class CodeWithMeSystemSettings {
  private val config = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)

  val currentConfig: StateFlow<LobbyServerConfiguration> = config

  init {
    CoroutineScope(Dispatchers.IO).launch {
      // compareAndSet replaces only Loading, so a URL set before this read finishes is not
      // overwritten by the stored or default value.
      config.compareAndSet(LobbyServerConfiguration.Loading, publicLobby(PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY) ?: DEFAULT_LOBBY_URL))
    }
  }

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    // Published directly, so collectors see the new lobby even while the first read is still
    // pending.
    config.value = publicLobby(url.toString())
  }

  companion object {
    const val DEFAULT_LOBBY_URL = "https://lobby.example.com/"

    private const val LOBBY_URL_KEY = "cwm.lobby.url"

    private fun publicLobby(url: String) = LobbyServerConfiguration.Public(LobbyUrl(url, isEditable = true))
  }
}

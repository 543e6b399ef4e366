package com.intellij.cwm.plugin.options

/** Where the plug-in finds its lobby server. */
sealed class LobbyServerConfiguration {
  object Loading : LobbyServerConfiguration()

  object Disabled : LobbyServerConfiguration()

  class Enterprise : LobbyServerConfiguration()

  class Public(val url: LobbyUrl) : LobbyServerConfiguration()
}

/** A lobby server's address; it is not editable where the user may not change it. */
class LobbyUrl(val serverURL: String, val isEditable: Boolean)

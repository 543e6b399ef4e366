// Stand-in for the IDE host's client id. This host runs no code on a client's behalf, so there is no current client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val currentOrNull: ClientId? get() = null
  }
}

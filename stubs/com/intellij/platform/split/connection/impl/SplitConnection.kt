// Stand-in for the IDE host's split connection: a client's connection and its state.
package com.intellij.platform.split.connection.impl

import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class ConnectionState

object OpenConnectionState : ConnectionState()

class ClosedConnectionState : ConnectionState()

open class SplitConnection(private val clientLinkInfo: ClientLinkInfo?) {
  private val state = MutableStateFlow<ConnectionState>(OpenConnectionState)

  fun getClientLinkInfo(): ClientLinkInfo? = clientLinkInfo

  fun getState(): StateFlow<ConnectionState> = state

  internal fun close() {
    state.value = ClosedConnectionState()
  }
}

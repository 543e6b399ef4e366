// Stand-in for the IDE host's split connection: a connection that knows its client.
package com.intellij.platform.split.connection.impl.client

import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.link.info.ClientLinkInfo

class ClientAwareConnection(clientLinkInfo: ClientLinkInfo?, private val clientHandle: ClientHandle) : SplitConnection(clientLinkInfo) {
  fun getClientHandle(): ClientHandle = clientHandle
}

/** The client at the other end, with the information it sent on connecting. */
class ClientHandle(private val clientInfo: Any) {
  fun getClientInfo(): Any = clientInfo
}

// Stand-in for the IDE host's split connection: how a client is linked, and the install id it sent.
package com.intellij.platform.split.connection.impl.link.info

import com.intellij.platform.split.connection.TransportType

class ClientLinkInfo(private val transportType: TransportType, internal val clientInstallId: String) {
  fun getTransportType(): TransportType = transportType
}

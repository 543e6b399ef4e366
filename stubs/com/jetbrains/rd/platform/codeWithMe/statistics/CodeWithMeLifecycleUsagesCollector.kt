// Stand-in for the IDE host's usage statistics: prints each event it gets.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: String,
                            transportType: TransportType, isRemoteDevHost: Boolean) {
      // The IDE's collector records these as usage-statistics events, while this stub only prints
      // them to standard output.
      println("usage statistics: guest connected: session=$sessionId client=${clientId.value} guests=$guestsCount " +
              "permissions=$permissions transport=$transportType remoteDevHost=$isRemoteDevHost")
    }

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestsCount: Int, minutes: Int) {
      println("usage statistics: guest disconnected: session=$sessionId client=${clientId.value} guests=$guestsCount minutes=$minutes")
    }
  }
}

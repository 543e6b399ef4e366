// Stand-in for the IDE host's split connection: how a client's connection reaches the host.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT, RELAY }

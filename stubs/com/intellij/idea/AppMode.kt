// Stand-in for the IDE host's mode: this host is not a remote development host.
package com.intellij.idea

object AppMode {
  fun isRemoteDevHost(): Boolean = false
}

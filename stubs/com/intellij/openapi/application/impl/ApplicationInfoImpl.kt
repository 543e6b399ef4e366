// Stand-in for the IDE host's build information: this host is a release build, not an early-access one.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  val isEAP: Boolean = false

  companion object {
    private val shadowInstance = ApplicationInfoImpl()

    fun getShadowInstance(): ApplicationInfoImpl = shadowInstance
  }
}

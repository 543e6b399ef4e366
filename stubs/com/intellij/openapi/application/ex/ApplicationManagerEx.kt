// Stand-in for the IDE host's application internals: this host is a plain run, not an integration test.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  fun isInIntegrationTest(): Boolean = false
}

// Stand-in for the IDE host's registry: a key is set when the system property of that name is "true".
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}

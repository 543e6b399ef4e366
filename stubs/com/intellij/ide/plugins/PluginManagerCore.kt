// Stand-in for the IDE host's plug-in manager: the plug-in runs from its build, not from the IDE's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  fun isRunningFromSources(): Boolean = false
}

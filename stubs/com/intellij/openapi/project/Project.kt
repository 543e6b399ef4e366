// Stand-in for the IDE host's project: it serves the project services that META-INF/plugin.xml declares.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager

class Project internal constructor(private val name: String) {
  private val services = HashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T? =
    ApplicationManager.getApplication().serviceOf(services, "projectService", serviceClass) {
      it.constructors.single().run { if (parameterCount == 1) newInstance(this@Project) else newInstance() }
    }

  override fun toString(): String = "Project($name)"
}

// Stand-in for the IDE host's application: it reads the plug-in's META-INF/plugin.xml, serves the services that it
// declares (a service it does not declare is not served: null) and runs the declared startup activities when a
// project opens.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

class Application internal constructor() {
  private val declared: Map<String, List<String>>
  private val services = HashMap<Class<*>, Any>()

  init {
    val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(Application::class.java.getResourceAsStream("/META-INF/plugin.xml"))
    declared = listOf("applicationService", "projectService", "postStartupActivity").associateWith { tag ->
      val elements = descriptor.getElementsByTagName(tag)
      (0 until elements.length).map { (elements.item(it) as Element).run { getAttribute("serviceImplementation").ifEmpty { getAttribute("implementation") } } }
    }
  }

  fun <T> getService(serviceClass: Class<T>): T? = serviceOf(services, "applicationService", serviceClass) { it.getDeclaredConstructor().newInstance() }

  internal fun <T> serviceOf(cache: HashMap<Class<*>, Any>, kind: String, serviceClass: Class<T>, create: (Class<*>) -> Any): T? {
    if (serviceClass.name !in declared.getValue(kind)) return null
    return serviceClass.cast(synchronized(cache) { cache.getOrPut(serviceClass) { create(serviceClass) } })
  }

  /** Opens a project, as the IDE does, and runs each declared startup activity on it. */
  fun openProject(name: String): Project {
    val project = Project(name)
    for (activity in declared.getValue("postStartupActivity")) {
      runBlocking { (Class.forName(activity).getDeclaredConstructor().newInstance() as ProjectActivity).execute(project) }
    }
    return project
  }
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

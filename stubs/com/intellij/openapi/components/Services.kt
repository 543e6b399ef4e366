// Stand-in for the IDE host's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("${T::class.java.name} is not a service of $this")

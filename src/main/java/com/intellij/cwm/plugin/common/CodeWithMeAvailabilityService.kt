package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager

object CodeWithMeAvailabilityService {
  /** The plug-in works where the host serves its settings, that is where the host loaded its descriptor. */
  fun isAvailable(): Boolean = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java) != null
}

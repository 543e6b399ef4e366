package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** What a guest may do in the shared project. */
enum class ClientPermissionModel { READ_ONLY }

fun ClientPermissionModel.toStatisticsData(): String = name.lowercase()

class CwmSharedPermissionManager {
  /** A guest joins read-only; this plug-in grants no more. */
  fun getClientPermissionModel(session: ClientProjectSession): ClientPermissionModel = ClientPermissionModel.READ_ONLY

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

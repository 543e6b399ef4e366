/*
 * Keeps one RdUserModel per ClientId for the project, made from the id's value on first request;
 * computeIfAbsent gives concurrent first calls for one id the same model, and no entry is ever
 * removed.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

/** The users of the shared project that others may follow. */
class FollowMeManager {
  private val users = ConcurrentHashMap<ClientId, RdUserModel>()

  fun getUser(clientId: ClientId): RdUserModel = users.computeIfAbsent(clientId) { RdUserModel(RdUserId(it.value)) }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}

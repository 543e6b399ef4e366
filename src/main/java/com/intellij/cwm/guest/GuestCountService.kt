/*
 * Counts the project's guest sessions as ClientSessionsManager lists them at the moment of the
 * call; nothing is cached.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

internal class GuestCountService(private val project: Project) {
    fun getCurrentGuestsCount(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}

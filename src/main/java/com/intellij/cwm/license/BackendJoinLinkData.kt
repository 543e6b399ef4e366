package com.intellij.cwm.license

import com.intellij.cwm.backend.analytics.AnalyticsBackendListener
import java.util.function.Supplier

/** What the lobby opened for a join link: `get()?.get()` gives the session's analytics listener. */
class BackendJoinLinkData(private val listener: AnalyticsBackendListener) {
  fun get(): Supplier<AnalyticsBackendListener> = Supplier { listener }
}

// Stand-in for the IDE host's log: prints each record with its level, category, message and throwable.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message" + (t?.let { "\n" + it.stackTraceToString() } ?: ""))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger(T::class.java.name)

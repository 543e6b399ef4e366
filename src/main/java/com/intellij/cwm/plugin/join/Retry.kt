package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay

private const val FIRST_RETRY_WAIT_MILLIS = 200.0

/** Runs [block]; when it fails, waits and tries again, each wait [factor] times the one before, [attempts] tries at most; then rethrows. */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, block: suspend () -> T): T {
  var wait = FIRST_RETRY_WAIT_MILLIS
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: Exception) {
      delay(wait.toLong())
      wait *= factor
    }
  }
  return block()
}

/*
 * Checks withExponentialRetry: with factor 2 and three attempts, a block that always fails runs
 * three times and its third failure is rethrown; a block that succeeds on its second call returns
 * after two calls.
 */
package com.intellij.cwm.plugin.join

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RetryTest {
  @Test
  fun `retries with growing waits and rethrows the last failure after the given attempts`() = runBlocking {
    val tries = ArrayList<Long>()
    val failure = assertThrows<IllegalStateException> {
      runBlocking { withExponentialRetry(2.0, 3) { tries += System.nanoTime(); error("down ${tries.size}") } }
    }
    assertEquals("down 3", failure.message)
    val (first, second) = tries.zipWithNext { earlier, later -> later - earlier }
    // With factor 2 the waits are 200 and 400 ms, a ratio near 2; asking only for more than 1.5
    // leaves room for scheduling delays.
    assertTrue(second > first * 3 / 2, "waits $first, $second")

    var calls = 0
    assertEquals("up", withExponentialRetry(2.0, 3) { if (++calls < 2) error("down") else "up" })
    assertEquals(2, calls)
  }
}

// Stand-in for the IDE host's protocol library: a stack of static values of each kind, and the logger factory kind.
package com.jetbrains.rd.util

import kotlin.reflect.KClass

interface ILoggerFactory

class Statics<T : Any> private constructor() {
  private val values = ArrayList<T>()

  fun push(value: T) {
    synchronized(values) { values += value }
  }

  companion object {
    private val all = HashMap<KClass<*>, Statics<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(kind: KClass<T>): Statics<T> = synchronized(all) { all.getOrPut(kind) { Statics<T>() } as Statics<T> }
  }
}

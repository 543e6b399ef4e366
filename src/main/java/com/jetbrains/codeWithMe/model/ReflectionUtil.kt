package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Static methods looked up by id: an id and its seed give the key `(id xor seed) and 0xFFFFFFFFFFFF`. */
object ReflectionUtil {
  private const val CURRENT_TIME_MILLIS = 932986146086L

  private val methods: Map<Long, Method> = mapOf(CURRENT_TIME_MILLIS to System::class.java.getMethod("currentTimeMillis"))

  fun callArguments(): Array<Any?> = emptyArray()

  fun resolveMethod(id: Long, seed: Long): Method =
    methods[(id xor seed) and 0xFFFFFFFFFFFFL] ?: throw NoSuchMethodException("No method has the id $id")

  fun getMethod(id: Long, seed: Long): Method = resolveMethod(id, seed)
}

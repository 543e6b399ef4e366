package com.jetbrains.codeWithMe.client

/** What a client tells the host about itself when it connects. */
class ClientInfo(val productCode: String, val version: String, private val userSubject: String?) {
  fun getUserSubject(): String? = userSubject
}

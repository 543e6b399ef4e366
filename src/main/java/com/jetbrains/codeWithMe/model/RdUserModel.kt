package com.jetbrains.codeWithMe.model

/** A user of the shared project. */
class RdUserModel(val userId: RdUserId)

class RdUserId(val clientIdValue: String)

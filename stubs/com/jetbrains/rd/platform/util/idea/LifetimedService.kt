// Stand-in for the IDE host's base of services that live as long as their owner.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService

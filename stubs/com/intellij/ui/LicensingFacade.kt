// Stand-in for the IDE's licensing facade, which answers for the licence server: it always refuses, so no product
// has a confirmation stamp.
package com.intellij.ui

class LicensingFacade private constructor() {
  fun getConfirmationStamp(productCode: String): String? = null

  companion object {
    private val instance = LicensingFacade()

    fun getInstance(): LicensingFacade? = instance
  }
}

/*
 * Checks that LicenseVerifier reports no licence and no valid one, and that its registry flag
 * comes from system properties: once every key answers "true", the flag reads as set.
 */
package com.intellij.cwm.license

import java.util.Properties
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseVerifierTest {
  @Test
  fun `the licence server refuses and the registry flag follows its key`() {
    val verifier = LicenseVerifier.getInstance()
    assertFalse(verifier.hasLicense())
    assertFalse(verifier.isLicenseValid())
    assertFalse(verifier.isRegistryFlagSet())

    // every property set: the flag's key too, whatever its name
    val properties = System.getProperties()
    System.setProperties(object : Properties(properties) {
      override fun getProperty(key: String) = "true"
    })
    try {
      assertTrue(verifier.isRegistryFlagSet())
    }
    finally {
      // Restored in finally so later tests see the real properties.
      System.setProperties(properties)
    }
  }
}

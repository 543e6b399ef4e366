package com.jetbrains.codeWithMe.license

import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

/** X.509 path validation up to one of [roots] (each PEM or DER). */
class CertificateChain(roots: List<ByteArray>) {
  private val factory = CertificateFactory.getInstance("X.509")
  private val anchors = roots.map { TrustAnchor(parse(it), null) }.toSet()

  /**
   * Validates [certificate] through [intermediates] to one of the roots, at the current time or, without
   * [checkValidity], at the time [certificate] was issued; throws when the path does not hold.
   */
  fun verify(certificate: ByteArray, intermediates: List<ByteArray>, checkValidity: Boolean): Verified {
    val leaf = parse(certificate)
    val parameters = PKIXParameters(anchors).apply {
      isRevocationEnabled = false
      if (!checkValidity) date = leaf.notBefore
    }
    CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(listOf(leaf) + intermediates.map(::parse)), parameters)
    return Verified(leaf)
  }

  private fun parse(bytes: ByteArray) = factory.generateCertificate(bytes.inputStream()) as X509Certificate

  class Verified(private val certificate: X509Certificate) {
    fun getCertificate(): X509Certificate = certificate
  }
}

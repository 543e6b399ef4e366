/*
 * Builds throwaway EC certificates with Bouncy Castle and runs them through CertificateChain. A
 * leaf signed by an intermediate that the root signed is accepted, a self-signed certificate of an
 * unrelated key is refused, and an expired leaf is refused with validity checking but accepted
 * without it.
 */
package com.jetbrains.codeWithMe.license

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.CertPathValidatorException
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CertificateChainTest {
  private val hour = 3_600_000L
  private val now = System.currentTimeMillis()
  private val keys = KeyPairGenerator.getInstance("EC")
  private val root = keys.generateKeyPair()
  private val intermediate = keys.generateKeyPair()

  /**
   * Serial numbers come from System.nanoTime, so each certificate differs; the critical basic
   * constraints say whether the subject may sign others, so the root and the intermediate pass ca
   * = true. By default each is valid from an hour before the test to an hour after.
   */
  private fun certificate(subject: String, key: KeyPair, issuer: String, issuerKey: KeyPair, ca: Boolean = false,
                          notBefore: Long = now - hour, notAfter: Long = now + hour) =
    JcaX509v3CertificateBuilder(X500Name("CN=$issuer"), BigInteger.valueOf(System.nanoTime()), Date(notBefore), Date(notAfter),
                                X500Name("CN=$subject"), key.public)
      .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
      .build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.private)).encoded

  @Test
  fun `a chain to its root is accepted, one to another root or out of date is refused`() {
    val chain = CertificateChain(listOf(certificate("root", root, "root", root, ca = true)))
    val intermediates = listOf(certificate("intermediate", intermediate, "root", root, ca = true))

    val leaf = chain.verify(certificate("leaf", keys.generateKeyPair(), "intermediate", intermediate), intermediates, true)
    assertEquals("CN=leaf", leaf.getCertificate().subjectX500Principal.name)

    val stranger = keys.generateKeyPair()
    // The stranger signs itself, so its path ends at no anchor of the chain.
    assertThrows<CertPathValidatorException> { chain.verify(certificate("stranger", stranger, "root", stranger), emptyList(), true) }

    // Valid from half an hour ago until one second ago, so checking against the current time
    // fails.
    val expired = certificate("expired", keys.generateKeyPair(), "intermediate", intermediate, notBefore = now - hour / 2, notAfter = now - 1000)
    assertThrows<CertPathValidatorException> { chain.verify(expired, intermediates, true) }
    // Without checkValidity the validation date is the leaf's notBefore, inside every window of
    // the path, so this passes.
    chain.verify(expired, intermediates, false)
  }
}

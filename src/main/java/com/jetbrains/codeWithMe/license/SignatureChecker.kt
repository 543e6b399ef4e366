package com.jetbrains.codeWithMe.license

import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64

/**
 * A signed confirmation stamp, `stampId:timestamp:algorithm:signature:certificate[:intermediate...]`, the last in
 * Base64. The signature covers `timestamp:stampId:product` and is made with the certificate's key, whose chain leads to
 * one of the licence roots that ship as [ROOTS]; this build ships none, so every stamp is refused.
 */
class SignatureChecker(private val stamp: String) {
  fun check(product: String): Boolean {
    val parts = stamp.split(':')
    val decoder = Base64.getDecoder()
    val certificate = CertificateChain(roots()).verify(decoder.decode(parts[4]), parts.drop(5).map(decoder::decode), true).getCertificate()
    val signature = Signature.getInstance(parts[2])
    signature.initVerify(certificate)
    signature.update("${parts[1]}:${parts[0]}:$product".toByteArray())
    return signature.verify(decoder.decode(parts[3]))
  }

  private companion object {
    const val ROOTS = "/com/jetbrains/codeWithMe/license/roots.pem"

    fun roots(): List<ByteArray> = SignatureChecker::class.java.getResourceAsStream(ROOTS)?.use { stream ->
      CertificateFactory.getInstance("X.509").generateCertificates(stream).map { it.encoded }
    } ?: emptyList()
  }
}

/*
 * Decides whether this installation holds a license by walking the product entries from
 * LicenseSource and checking the confirmation stamp that the platform's LicensingFacade gives for
 * each. A stamp is sent to one of three checks by its leading prefix: a SignatureChecker, a
 * signature check against a certificate chain with a time window, or an expiry time honoured only
 * on EAP builds. Prefixes, root certificates and the window come from resolveString and
 * resolveLong, which call methods found through ReflectionUtil. The registry key comes from
 * decodeString, which decodes a slot of a table that readStringTable builds once and caches the
 * result. Any exception in a check counts as not valid.
 */
package com.intellij.cwm.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateChain
import com.jetbrains.codeWithMe.license.SignatureChecker
import com.jetbrains.codeWithMe.model.ReflectionUtil
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import java.util.Date
import kotlin.math.abs

class LicenseVerifier private constructor() {
  fun isRegistryFlagSet(): Boolean {
    // The three integers choose both the slot in the string table and the key bytes used to decode
    // it.
    return Registry.`is`(decodeString(-584310060 - -6764, 584310060 - 23132, 75693919321316L.toInt()))
  }

  fun getEntries(): List<String> {
    return LicenseSource.getEntries()
  }

  /**
   * A stamp is fetched only when LicenseSource has no license key, so a set key always makes this
   * return false. The stamp's content is not checked here.
   */
  fun hasLicense(): Boolean {
    val licenseCode = LicenseSource.getLicenseKey()
    for (productPrefix in getEntries()) {
      val stamp = if (licenseCode == null) LicensingFacade.getInstance()?.getConfirmationStamp(productPrefix) else null
      if (stamp != null) {
        return true
      }
    }
    return false
  }

  /**
   * Returns true at the first entry whose stamp passes. Each entry runs inside runCatching, so a
   * failure on one entry moves on to the next.
   */
  fun isLicenseValid(): Boolean {
    val licenseCode = LicenseSource.getLicenseKey()
    for (productPrefix in getEntries()) {
      val result = runCatching check@{
        val stamp = (if (licenseCode == null) LicensingFacade.getInstance()?.getConfirmationStamp(productPrefix) else null)
                    ?: return@check false

        // The first prefix that matches decides the result. A stamp that matches a prefix but
        // fails its check is not tried against the later branches.
        val prefix = resolveString(-7072042263020883000L, LOOKUP_SEED xor 0x517864ef6a0bL)
        if (stamp.startsWith(prefix)) {
          return@check runCatching {
            SignatureChecker(stamp.substring(prefix.length)).check(productPrefix)
          }.getOrElse { false }
        }

        val prefix2 = resolveString(-7071901573000430684L, LOOKUP_SEED xor 0x6baaeefca132L)
        if (stamp.startsWith(prefix2)) {
          return@check runCatching {
            // Expected group layout: stamp id, timestamp, signed id, algorithm name, Base64
            // signature, Base64 certificate, then any Base64 intermediates from index 6 on. A
            // stamp with fewer than six groups throws, which yields false.
            val groups = stamp.substring(prefix2.length).split("")
            val decoder = Base64.getDecoder()
            val stampId = groups[0]
            val timestamp: Long = groups[1].toLong()
            val signedId = groups[2]
            val algorithm = groups[3]
            val sign = decoder.decode(groups[4].toByteArray(StandardCharsets.UTF_8))
            val certBody = decoder.decode(groups[5].toByteArray(StandardCharsets.UTF_8))
            val intermediates = ArrayList<ByteArray>()
            for (i in 6 until groups.size) {
              intermediates.add(decoder.decode(groups[i].toByteArray(StandardCharsets.UTF_8)))
            }

            // The algorithm name comes from the stamp itself, so an unknown name throws and the
            // stamp fails.
            val signature = Signature.getInstance(algorithm)

            val firstRoot = resolveString(-7078460483789181982L, LOOKUP_SEED xor 0x729947698824L)
            val secondRoot = resolveString(-7078363250355767983L, LOOKUP_SEED xor 0x5cb3cfc52581L)
            // The two root certificates are passed as UTF-8 bytes. The certificate returned by the
            // chain is the one whose key verifies the signature.
            val cert = CertificateChain(listOf(firstRoot.toByteArray(StandardCharsets.UTF_8),
                                               secondRoot.toByteArray(StandardCharsets.UTF_8)))
              .verify(certBody, intermediates, true)
              .getCertificate()
            signature.initVerify(cert)

            // The signed payload is the timestamp's decimal text followed by the signed id.
            val expected = timestamp.toString() + "" + signedId
            signature.update(expected.toByteArray(StandardCharsets.UTF_8))

            // All three conditions must hold. Because of abs, a timestamp ahead of the clock also
            // passes if it is within the window.
            signature.verify(sign) &&
            stampId == signedId &&
            abs(System.currentTimeMillis() - timestamp) < resolveLong(-7077964755563932291L, LOOKUP_SEED xor 0x3e1810367236L)
          }.getOrElse { false }
        }

        val prefix3 = resolveString(-7077884984802012991L, LOOKUP_SEED xor 0x6cfc84d450ffL)
        // Outside EAP builds, a stamp with this prefix falls through to false.
        if (stamp.startsWith(prefix3) && ApplicationInfoImpl.getShadowInstance().isEAP) {
          // the rest of the stamp is the expiry time in milliseconds
          return@check runCatching {
            Date().before(Date(stamp.substring(prefix3.length).toLong()))
          }.getOrElse { false }
        }
        false
      }.getOrElse { false }

      if (result) {
        return true
      }
    }
    return false
  }

  // Reads a string constant through a static method that is looked up by id.
  private fun resolveString(methodId: Long, key: Long): String {
    // The target is static, hence the null receiver, and its result is cast to String.
    return ReflectionUtil.getMethod(methodId, LOOKUP_SEED).invoke(null, key) as String
  }

  // Reads a long constant through a static method that is looked up by id; the key is passed in three parts.
  private fun resolveLong(methodId: Long, key: Long): Long {
    // For the key 0x123456789ABC, high is 0x1234, middle is 0x5678 and low is 0x9ABC. A middle
    // value of 0x8000 or more becomes negative as a Short.
    val high = (key ushr 32).toInt()
    val middle = ((key shl 32) ushr 48).toInt()
    val low = ((key shl 48) ushr 48).toInt()
    return ReflectionUtil.getMethod(methodId, LOOKUP_SEED).invoke(null, high, middle.toShort(), low) as Long
  }

  companion object {
    private const val LOOKUP_SEED = 68652469755668L

    /**
     * Applied by character position modulo 7 in readStringTable.
     */
    private val CHUNK_MASK = intArrayOf(110, 19, 92, 106, 66, 75, 36)

    /**
     * Has 256 entries, so any low byte of a character can index it.
     */
    private val SHIFTS = intArrayOf(
      41, 7, 84, 32, 195, 49, 51, 173, 52, 135,
      191, 99, 102, 214, 199, 189, 69, 136, 131, 78,
      161, 244, 165, 166, 58, 153, 48, 16, 147, 172,
      121, 11, 31, 134, 73, 146, 154, 174, 40, 8,
      186, 46, 25, 44, 182, 236, 239, 208, 70, 163,
      179, 243, 170, 245, 88, 209, 242, 178, 175, 68,
      177, 87, 213, 216, 43, 232, 246, 0, 23, 15,
      100, 229, 230, 114, 56, 118, 139, 85, 109, 21,
      180, 233, 140, 74, 75, 197, 137, 138, 115, 92,
      145, 24, 210, 224, 45, 112, 93, 211, 5, 159,
      150, 255, 185, 79, 106, 94, 80, 141, 130, 82,
      12, 228, 152, 129, 38, 148, 2, 205, 222, 28,
      116, 111, 219, 201, 220, 215, 234, 249, 144, 91,
      200, 254, 55, 160, 132, 62, 89, 238, 251, 4,
      107, 34, 127, 126, 19, 221, 10, 50, 81, 123,
      157, 190, 60, 142, 53, 98, 223, 253, 108, 76,
      29, 96, 162, 218, 122, 1, 235, 42, 61, 192,
      90, 169, 86, 188, 37, 171, 71, 33, 27, 181,
      225, 196, 203, 59, 133, 240, 3, 14, 110, 83,
      237, 57, 18, 193, 124, 227, 39, 117, 212, 47,
      9, 158, 97, 95, 67, 125, 167, 151, 252, 231,
      120, 176, 13, 103, 156, 30, 183, 104, 6, 77,
      202, 101, 155, 164, 194, 63, 105, 198, 241, 65,
      113, 72, 184, 128, 206, 226, 217, 187, 119, 207,
      36, 22, 26, 35, 250, 64, 143, 204, 248, 149,
      54, 17, 247, 66, 20, 168)

    /**
     * Must stay declared after CHUNK_MASK, because readStringTable reads that array during
     * companion initialisation.
     */
    private val encodedStrings: Array<String?> = readStringTable()
    /**
     * Per-slot cache for decodeString, sized to match the nine-slot table.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * Creates a new instance on each call. The only shared state is in the companion.
     */
    fun getInstance(): LicenseVerifier {
      return LicenseVerifier()
    }

    // Each segment is a run of chunks; every chunk after the first is preceded by its length.
    private fun readStringTable(): Array<String?> {
      // The segments together must yield at most nine chunks, or the table index overflows.
      val table = arrayOfNulls<String>(9)
      var index = 0
      val segments = arrayOf(";È¤\u0096ÁfæÚ\u001a@½Â;\u009b,C\u0019¾ÒoÌzdÓ", "J#v\u0003ie\u0000L:hH")
      val firstLengths = intArrayOf(24, 11)
      val keys = intArrayOf(91, 71)
      for (segment in segments.indices) {
        val data = segments[segment]
        val key = keys[segment]
        var chunkLength = firstLengths[segment]
        var pos = 0
        while (true) {
          val chars = data.substring(pos, pos + chunkLength).toCharArray()
          var i = 0
          do {
            // Each character is XORed with the segment key combined with the mask for its
            // position.
            chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          table[index++] = String(chars).intern()
          pos += chunkLength
          if (pos >= data.length) {
            break
          }
          // The length character is read raw, not decoded.
          chunkLength = data[pos].code
          pos++
        }
      }
      return table
    }

    private fun decodeString(first: Int, second: Int, third: Int): String {
      // The low 16 bits of first XOR third XOR 0x1a4 must land in 0..8.
      val slot = (first xor third xor 0x1a4) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = second xor third
        // Even and odd positions get separate keys taken from the low and next byte of mixed, less
        // shift, wrapped into 0..255. For example, a byte of 10 with shift 41 gives -31, which
        // becomes 225.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within eight bits and then XORed with the character
            // just decoded, so each output feeds the next key of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // After the first call, a slot is served from the cache without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}

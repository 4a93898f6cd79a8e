package com.solratra.gradle.instrumentor.specs

import java.security.MessageDigest

/**
 * SHA-256 over each container's serialized spec list. Every chunk is prefixed with its length so
 * the boundaries between containers stay unambiguous.
 */
internal fun List<InstrumentationSpecsContainer>.instrumentationSpecsFingerprint(): String {
  val md = MessageDigest.getInstance("SHA-256")
  for (container in this) {
    // Container order feeds the digest, so reordering the same containers gives a different
    // fingerprint.
    val bytes = container.instrumentationSpecList.toByteArray()
    // Length goes first as four big-endian bytes: a 300-byte list adds 00 00 01 2C.
    updateInt(md, bytes.size)
    md.update(bytes)
  }
  return toHexString(md.digest())
}

private fun updateInt(md: MessageDigest, value: Int) {
  md.update((value ushr 24).toByte())
  md.update((value ushr 16).toByte())
  md.update((value ushr 8).toByte())
  md.update(value.toByte())
}

private const val HEX_DIGITS = "0123456789abcdef"

private fun toHexString(bytes: ByteArray): String {
  val hex = StringBuilder(bytes.size * 2)
  for (b in bytes) {
    // Masking turns a signed byte such as -1 into 255, printed as ff.
    val i = b.toInt() and 0xFF
    hex.append(HEX_DIGITS[i ushr 4])
    hex.append(HEX_DIGITS[i and 0x0F])
  }
  return hex.toString()
}

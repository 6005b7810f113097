/*
 * Decodes an ECG frame into an array of signed samples, with the scheme chosen by the ecgType code
 * passed to parseEcgData. Each scheme turns the bytes into hex strings, skips the first byte, and
 * reads each following group of three bytes as a big-endian 24-bit value. That value then goes
 * through a sign-extension or bit-field rule. Every scheme except the fixed five-sample frame maps
 * one fixed 24-bit pattern to Int.MAX_VALUE instead of decoding it. Those schemes read (size - 5)
 * / 3 samples, so trailing bytes past the last whole group are ignored.
 */
package dorbenix

import com.veepoo.protocol.util.VpBleByteUtil

object EcgAdcParser {
  private fun parseAdcFrame(data: ByteArray): IntArray {
    // Always returns five samples taken from hex parts 1 to 15, so the frame needs at least 16
    // bytes; bytes 12 34 56 are read as 0x123456.
    val adcValues = IntArray(5)
    val hexParts = VpBleByteUtil.byte2HexToStrArr(data)
    for (i in 0 until 5) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)
      adcValues[i] = extractAdcValue(adcValue)
    }
    return adcValues
  }
  private fun extractAdcValue(adcValue: Int): Int {
    // Bits 23 to 21 select the rule: 0 keeps the low 21 bits as a positive value, 1 or 6 give the
    // constant 0x200000, 7 sets bits 24 to 31 so 0xFFFFFE becomes -2, and 2 to 5 give 0.
    when ((adcValue ushr 21) and 7) {
      0 -> return adcValue and 0x1FFFFF
      1, 6 -> return 0x200000
      7 -> return adcValue or (-0x1000000)
      else -> return 0
    }
  }
  private fun signExtend23(data: Int): Int {
    // Bit 23 is the sign, so 0x800001 becomes -8388607 and 0x7FFFFF stays 8388607.
    val signBit = (data shr 23) and 1
    return if (signBit == 0) {
      data and 0x7FFFFF
    } else {
      data or (0xFF shl 24)
    }
  }
  private fun parseAdc24Bit(data: ByteArray): IntArray {
    // A 20-byte frame yields 5 samples and an 8-byte frame yields one.
    val n = (data.size - 5) / 3
    val adcValues = IntArray(n)
    val hexParts = ConvertHelper.byteToHexParts(data)
    for (i in 0 until n) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)
      when (adcValue) {
        0x808080 -> adcValues[i] = Int.MAX_VALUE
        else -> adcValues[i] = signExtend23(adcValue)
      }
    }

    return adcValues
  }
  private fun signExtend18(data: Int): Int {
    // Bit 17 is the sign; a negative value gets bits 18 to 31 set, so 0x3FFFF becomes -1 while
    // 0x1FFFF stays 131071.
    val signBit = (data shr 17) and 1
    return if (signBit == 0) {
      data and 0x3FFFF
    } else {
      data or 0xFFFC0000.toInt()
    }
  }
  private fun parseAdc24BitFfMarker(data: ByteArray): IntArray {
    val n = (data.size - 5) / 3
    val adcValues = IntArray(n)
    val hexParts = ConvertHelper.byteToHexParts(data)
    for (i in 0 until n) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)
      // 0xFFFFFF is caught before sign extension, which would otherwise turn it into -1.
      when (adcValue) {
        0xFFFFFF -> adcValues[i] = Int.MAX_VALUE
        else -> adcValues[i] = signExtend24(adcValue)
      }
    }
    return adcValues
  }
  private fun signExtend24(data: Int): Int {
    val signBit = (data shr 23) and 1
    return if (signBit == 0) {
      data and 0x7FFFFF
    } else {
      data or (0xFF shl 24)
    }
  }
  private fun parseAdc18Bit(data: ByteArray): IntArray {
    val n = (data.size - 5) / 3
    val adcValues = IntArray(n)
    val hexParts = ConvertHelper.byteToHexParts(data)
    for (i in 0 until n) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)
      when (adcValue) {
        0x020202 -> adcValues[i] = Int.MAX_VALUE
        else -> adcValues[i] = signExtend18(adcValue)
      }
    }
    return adcValues
  }
  private fun signExtend15(data: Int): Int {
    // Bit 15 is tested while only bits 0 to 14 are kept for positives, so 0x00FFFF becomes -1 and
    // 0x007FFF stays 32767.
    val signBit = (data shr 15) and 1
    return if (signBit == 0) {
      data and 0x7FFF
    } else {
      data or 0xFFFF8000.toInt()
    }
  }
  private fun parseAdc15Bit(data: ByteArray): IntArray {
    val n = (data.size - 5) / 3
    val adcValues = IntArray(n)
    val hexParts = ConvertHelper.byteToHexParts(data)
    for (i in 0 until n) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)

      when (adcValue) {
        0x808080 -> adcValues[i] = Int.MAX_VALUE
        else -> adcValues[i] = signExtend15(adcValue)
      }
    }
    return adcValues
  }
  private fun parseAdc21Bit(data: ByteArray): IntArray {
    val n = (data.size - 5) / 3
    val adcValues = IntArray(n)
    val hexParts = ConvertHelper.byteToHexParts(data)
    for (i in 0 until n) {
      val offset = i * 3
      val hexStr = hexParts[offset + 1] + hexParts[offset + 2] + hexParts[offset + 3]
      val adcValue = hexStr.toInt(16)

      when (adcValue) {
        0x808080 -> adcValues[i] = Int.MAX_VALUE
        else -> adcValues[i] = signExtend21(adcValue)
      }
    }
    return adcValues
  }

  fun signExtend21(data: Int): Int {
    // Bit 21 is the sign and bits 0 to 20 the magnitude, so 0x3FFFFF becomes -1.
    val signBit = (data shr 21) and 1
    return if (signBit == 0) {
      data and 0x1FFFFF
    } else {
      data or 0xFFE00000.toInt()
    }
  }
  fun parseEcgData(
    data: ByteArray,
    ecgType: Int,
  ): IntArray {
    // Codes not listed, such as 0 or 7, fall back to the fixed five-sample frame.
    when (ecgType) {
      1 -> return parseAdcFrame(data)
      2 -> return parseAdc18Bit(data)
      3 -> return parseAdc24Bit(data)
      4, 8, 11 -> return parseAdc24BitFfMarker(data)
      5, 6 -> return parseAdc15Bit(data)
      9, 10 -> return parseAdc21Bit(data)
      else -> return parseAdcFrame(data)
    }
  }

  fun signExtend18Checked(data: Int): Int {
    when ((data shr 17) and 1) {
      0 -> return data and 0x3FFFF
      // Fourteen ones shifted left by 18 set bits 18 to 31, the same mask signExtend18 uses, so
      // both return equal results for every input.
      1 -> return data or (0b11111111111111 shl 18)
      else -> return 0x20000
    }
  }
}

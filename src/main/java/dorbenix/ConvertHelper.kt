/*
 * Kotlin object whose @JvmStatic members Java calls as statics; several members only forward to
 * another member, and byte combining goes to ByteUtils. bytesToInt copies the four bytes starting
 * at offset and throws when fewer remain. intToBytes emits the low byte first, so 0x12345678
 * becomes 78 56 34 12.
 */
package dorbenix

/**
 * Byte and hex helpers shared by the protocol handlers. Two-byte helpers take the high byte first;
 * multi-byte fields on the wire are little-endian.
 */
object ConvertHelper {
  /**
   * %02X prints a Byte as unsigned, so -1 gives FF.
   */
  @JvmStatic
  fun byteToHexParts(data: ByteArray): Array<String> = Array(data.size) { "%02X".format(data[it]) }

  @JvmStatic
  fun bytesToHex(data: ByteArray): String = byteToHexParts(data).joinToString("")

  @JvmStatic
  fun bytesToHexString(data: ByteArray): String = bytesToHex(data)

  /** Hex parts separated by spaces, "null" for no data. */
  @JvmStatic
  fun byte2HexForShow(data: ByteArray?): String = data?.let { byteToHexParts(it).joinToString(" ") } ?: "null"

  @JvmStatic
  fun bytesToString(data: ByteArray?): String = byte2HexForShow(data)

  /**
   * Reverses the order for combine2Bytes, which takes the low byte first.
   */
  @JvmStatic
  fun twoBytesToInt(high: Byte, low: Byte): Int = ByteUtils.combine2Bytes(low, high)

  @JvmStatic
  fun combineBytes(high: Byte, low: Byte): Int = twoBytesToInt(high, low)

  /** Four little-endian bytes from offset. */
  @JvmStatic
  fun bytesToInt(data: ByteArray, offset: Int): Int = ByteUtils.bytesToInt(data.copyOfRange(offset, offset + 4))

  /** Four little-endian bytes. */
  @JvmStatic
  fun intToBytes(value: Int): ByteArray = ByteArray(4) { (value shr (8 * it)).toByte() }

  /**
   * Shifting right by 8 turns 0x1234 into 0x12; lowByte's toByte keeps the low 8 bits, 0x34.
   */
  @JvmStatic
  fun highByte(value: Short): Byte = (value.toInt() shr 8).toByte()

  @JvmStatic
  fun lowByte(value: Short): Byte = value.toByte()
}

/*
 * Packs one to four bytes into an Int, with the first array element as the least significant byte,
 * and decodes byte arrays as UTF-8 text.
 */
package dorbenix

class ByteUtils {
  companion object {
    private fun combine3Bytes(
      data0: Byte,
      data1: Byte,
      data2: Byte,
    ): Int = (((data2.toInt() shl 16) and 0xFF0000) or
      ((data1.toInt() shl 8) and 0x00FF00) or
      (data0.toInt() and 0x0000FF))

    private fun combine4Bytes(
      data0: Byte,
      data1: Byte,
      data2: Byte,
      data3: Byte,
    ): Int = (((data3.toLong() shl 24) and 0xFF000000L).toInt() or
      ((data2.toInt() shl 16) and 0x00FF0000) or
      ((data1.toInt() shl 8) and 0x0000FF00) or
      (data0.toInt() and 0x000000FF))

    fun combine2Bytes(
      low: Byte,
      high: Byte
    ): Int = (((high.toInt() shl 8) and 0xFF00) or (low.toInt() and 0x00FF))

    fun bytesToInt(byteArray: ByteArray): Int {
      // Sizes 2 to 4 mask each byte to unsigned, so [0x34, 0x12] gives 4660. A single byte keeps
      // its sign, so [0xFF] gives -1, and five or more bytes return Int.MAX_VALUE.
      return when (byteArray.size) {
        0 -> 0
        1 -> byteArray[0].toInt()
        2 -> combine2Bytes(byteArray[0], byteArray[1])
        3 -> combine3Bytes(byteArray[0], byteArray[1], byteArray[2])
        4 -> combine4Bytes(byteArray[0], byteArray[1], byteArray[2], byteArray[3])
        else -> Int.MAX_VALUE
      }
    }

     fun bytesToUtf8String(byteArray: ByteArray): String = byteArray.toString(Charsets.UTF_8)
  }
}

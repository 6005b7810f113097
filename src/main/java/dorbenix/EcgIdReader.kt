/*
 * Cuts each packet from byte 3 into 3-byte entries and sorts the ids into two arrays by kind,
 * keeping arrival order.
 */
package dorbenix

/**
 * Turns the collected 0x96 id packets into id lists. From byte 3 each packet holds 3-byte entries:
 * kind (1 manual, 2 auto), then the id, little-endian. Other kinds are padding.
 */
class EcgIdReader(packets: List<ByteArray>) {
  val manualIds: IntArray
  val autoIds: IntArray

  init {
    val manual = mutableListOf<Int>()
    val auto = mutableListOf<Int>()
    for (packet in packets) {
      var i = 3
      // Needs three bytes left, so a trailing partial entry is dropped and a packet under 6 bytes
      // adds nothing.
      while (i + 2 < packet.size) {
        val id = ConvertHelper.twoBytesToInt(packet[i + 2], packet[i + 1])
        when (packet[i].toInt()) {
          1 -> manual.add(id)
          2 -> auto.add(id)
        }
        i += 3
      }
    }
    manualIds = manual.toIntArray()
    autoIds = auto.toIntArray()
  }
}

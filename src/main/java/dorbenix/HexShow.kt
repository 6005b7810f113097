/*
 * Exposes ConvertHelper's display hex formatting as an extension and object call.
 */
package dorbenix

fun ByteArray.toHexShow(): String = ConvertHelper.byte2HexForShow(this)

object HexUtil {
  fun toHexShow(data: ByteArray): String = data.toHexShow()
}

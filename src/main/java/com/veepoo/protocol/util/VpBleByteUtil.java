/*
 * Static byte helpers for protocol frames; most of them delegate to ConvertHelper or ByteUtils.
 */
package com.veepoo.protocol.util;

import dorbenix.ByteUtils;
import dorbenix.ConvertHelper;

/**
 * Byte helpers of the protocol. Two-byte helpers take the high byte first.
 */
public class VpBleByteUtil {

    /**
     * Uppercase hex bytes separated by spaces, for logs; a null array gives "null".
     */
    public static String byte2HexForShow(byte[] data) {
        return ConvertHelper.byte2HexForShow(data);
    }

    /** Two hex digits per byte. */
    public static String[] byte2HexToStrArr(byte[] data) {
        return ConvertHelper.byteToHexParts(data);
    }

    /** Each byte as an unsigned value. */
    public static int[] byte2HexToIntArr(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF undoes sign extension, so (byte) 0x9C becomes 156 rather than
            // -100.
            values[i] = data[i] & 0xFF;
        }
        return values;
    }

    public static byte loUint16(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(short value) {
        // Shifts the high byte down, so 0x1234 gives 0x12, while loUint16 keeps 0x34.
        return (byte) ((value >> 8) & 0xFF);
    }

    public static int twoByteToUnsignedInt(byte high, byte low) {
        // Passes the high byte and then the low byte to ConvertHelper, which swaps them for
        // combine2Bytes.
        return ConvertHelper.twoBytesToInt(high, low);
    }

    /** Four bytes, element 0 lowest. */
    public static int littleEndianByteArray2Int(byte[] data) {
        return ByteUtils.Companion.bytesToInt(data);
    }
}

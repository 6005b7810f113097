/*
 * Checks EcgAdcParser.parseEcgData against fixed expected samples for one built 20-byte frame
 * under every type from 0 to 12. It also checks the ByteUtils little-endian, two-byte and UTF-8
 * helpers, down to empty, single-byte and five-byte input.
 */
package dorbenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** EcgAdcParser.parseEcgData and ByteUtils on inputs made here. */
public class ParsersTest {
    /**
     * Stands for the Integer.MAX_VALUE that the parser puts in place of some samples, which keeps
     * the expected rows short.
     */
    private static final int MAX = Integer.MAX_VALUE;

    /** A header byte, five 3-byte samples (most significant first), then a 4-byte trailer. */
    private static byte[] frame(int... samples) {
        // 1 header byte + 5 × 3 sample bytes + 4 trailer bytes = 20. The header and trailer stay
        // zero, and a sixth sample would write past the end.
        byte[] data = new byte[20];
        for (int i = 0; i < samples.length; i++) {
            // Each cast keeps only the low 8 bits of its shift, so 0x808080 becomes 0x80, 0x80,
            // 0x80, and anything above 24 bits is dropped.
            data[1 + i * 3] = (byte) (samples[i] >> 16);
            data[2 + i * 3] = (byte) (samples[i] >> 8);
            data[3 + i * 3] = (byte) samples[i];
        }
        return data;
    }

    @Test
    public void parseEcgDataFrameType() {
        // Bits 21-23: 0 keeps 21 bits, 1 and 6 mark 0x200000, 7 is negative, others give 0.
        assertArrayEquals(new int[]{100, 0x200000, 0x200000, -2097151, 0},
                EcgAdcParser.INSTANCE.parseEcgData(frame(0x000064, 0x200000, 0xC00000, 0xE00001, 0x400000), 1));
    }

    @Test
    public void parseEcgDataMarkersAndSignBitPerType() {
        byte[] data = frame(0x808080, 0x020202, 0xFFFFFF, 0x800001, 0x020001);
        int[] fixed = {0, 131586, -1, 0, 131073};
        int[][] expected = {
                fixed,
                fixed,
                {32896, MAX, -1, 1, -131071},
                {MAX, 131586, -1, -8388607, 131073},
                {-8355712, 131586, MAX, -8388607, 131073},
                {MAX, 514, -1, 1, 1},
                {MAX, 514, -1, 1, 1},
                fixed,
                {-8355712, 131586, MAX, -8388607, 131073},
                {MAX, 131586, -1, 1, 131073},
                {MAX, 131586, -1, 1, 131073},
                {-8355712, 131586, MAX, -8388607, 131073},
                fixed,
        };
        for (int type = 0; type < expected.length; type++) {
            assertArrayEquals("type " + type, expected[type], EcgAdcParser.INSTANCE.parseEcgData(data, type));
        }
        assertEquals("(11 - 5) / 3 samples", 2, EcgAdcParser.INSTANCE.parseEcgData(new byte[11], 3).length);
        // Type 1 still yields five samples from 16 bytes, where the (length - 5) / 3 count seen
        // with type 3 would give 3.
        assertEquals(5, EcgAdcParser.INSTANCE.parseEcgData(new byte[16], 1).length);
    }

    @Test
    public void byteUtilsLittleEndianAndUtf8() {
        ByteUtils.Companion u = ByteUtils.Companion;
        // The first byte is the lowest: 0x2C + (0x81 << 8) = 0x812C, with the high byte 0x81 taken
        // as unsigned.
        assertEquals(0x812C, u.bytesToInt(new byte[]{0x2C, (byte) 0x81}));
        assertEquals(0xFF8081, u.bytesToInt(new byte[]{(byte) 0x81, (byte) 0x80, (byte) 0xFF}));
        assertEquals(0x80818283, u.bytesToInt(new byte[]{(byte) 0x83, (byte) 0x82, (byte) 0x81, (byte) 0x80}));
        assertEquals(0x9234, u.combine2Bytes((byte) 0x34, (byte) 0x92));
        assertEquals("\u6771\u4eac", u.bytesToUtf8String("\u6771\u4eac".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void byteUtilsEmptySingleAndOversizeInput() {
        ByteUtils.Companion u = ByteUtils.Companion;
        assertEquals(0, u.bytesToInt(new byte[0]));
        // A lone 0xFF comes back as -1, while 0x81 as the top byte of a longer value stays
        // positive.
        assertEquals("sign-extended", -1, u.bytesToInt(new byte[]{(byte) 0xFF}));
        // Five bytes give Integer.MAX_VALUE rather than a truncated four-byte value.
        assertEquals(Integer.MAX_VALUE, u.bytesToInt(new byte[5]));
    }
}

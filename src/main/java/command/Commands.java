package command;

/**
 * Fixed command frames.
 */
public class Commands {
    /** Reads the classic-BT state: header 0xBD, type 2 (read). */
    public static final byte[] READ_BT_INFO = {(byte) 0xBD, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}

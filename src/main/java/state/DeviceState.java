package state;

/**
 * State last reported by the watch.
 */
public class DeviceState {
    /** Byte 7 of the last classic-BT report. */
    public static volatile byte btInfoFlag;
}

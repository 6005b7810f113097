/*
 * UUIDs of the chip's GATT service and of its write characteristic, built on the standard
 * Bluetooth base UUID.
 */
package com.inuker.bluetooth.library.jieli;

import java.util.UUID;

/**
 * GATT service and characteristics of the JieLi chip.
 */
public class JLConstants {
    public static final UUID JL_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID JL_UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
}

/*
 * Stand-in for the BLE library's GATT profile (the library is not served by any registry): the
 * services that the connected device offers.
 */
package com.inuker.bluetooth.library.model;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class BleGattProfile implements Serializable {
    private final List<UUID> services;

    public BleGattProfile(List<UUID> services) {
        this.services = services;
    }

    public boolean containsService(UUID service) {
        return services.contains(service);
    }
}

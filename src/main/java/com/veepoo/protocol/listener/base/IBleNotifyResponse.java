/*
 * A concrete class with an empty onNotify, so a subclass overrides just that one method to handle
 * frames.
 */
package com.veepoo.protocol.listener.base;

import java.util.UUID;

/**
 * Receives every frame that the watch sends.
 */
public class IBleNotifyResponse {
    public void onNotify(UUID service, UUID character, byte[] value) {
    }
}

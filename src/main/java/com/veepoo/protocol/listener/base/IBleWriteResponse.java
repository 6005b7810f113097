package com.veepoo.protocol.listener.base;

import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

/**
 * Result of a frame written to the watch: 0 when written.
 */
public interface IBleWriteResponse extends BleWriteResponse {
}

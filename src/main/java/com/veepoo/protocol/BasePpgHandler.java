/*
 * Base of the PPG handler. It adds four PPG commands to BaseHandler, each a no-op until
 * overridden, and inherits handler and send unchanged. The commands read raw data from a start
 * time in a test mode, start or stop real-time transfer, and set or read the PPG switch.
 */
package com.veepoo.protocol;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.listener.data.IPPGRawDataReadListener;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.enums.PPGSwitchStatus;
import com.veepoo.protocol.model.enums.PPGTestMode;

/**
 * Base of the PPG handler: the PPG commands, overridden by the handler that speaks them.
 */
public class BasePpgHandler extends BaseHandler {
    public void startRawDataRead(TimeData startTime, PPGTestMode mode, BluetoothClient client, String mac, BleWriteResponse response, IPPGRawDataReadListener listener) {
    }

    public void requestRealTimeTransfer(boolean isStart, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void setSwitchStatus(PPGSwitchStatus status, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void readSwitchStatus(BluetoothClient client, String mac, BleWriteResponse response) {
    }
}

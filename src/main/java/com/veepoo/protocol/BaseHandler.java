/*
 * Common base for the protocol handlers. Every command is a no-op here, so a caller can invoke any
 * command on any handler, and only the subclass that overrides it sends a frame. In the same way,
 * handler ignores frames unless a subclass overrides it. send writes a frame to the FF01
 * characteristic of the FF00 service through the given client, and mContext gives subclasses the
 * SDK context, which stays null for a handler made before init.
 */
package com.veepoo.protocol;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.listener.data.IECGReadDataListener;
import com.veepoo.protocol.listener.data.IECGReadIdListener;
import com.veepoo.protocol.listener.data.ITcmDiagnosisDetectListener;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.datas.WorldClock;
import com.veepoo.protocol.model.enums.EEcgDataType;
import com.veepoo.protocol.model.enums.ESportControlType;
import com.veepoo.protocol.model.enums.ESportType;

import java.util.List;

/**
 * Base of the protocol handlers. Each command below is overridden by the handler that speaks it;
 * handler gets the frames that VPOperateManager hands over by header.
 */
public class BaseHandler {
    /** The SDK's context, as VPOperateManager.init kept it when the handler was made. */
    protected Context mContext = VPOperateManager.mContext;

    /**
     * Called with each frame routed to this handler; the base does nothing, so a subclass that
     * does not override it ignores all frames.
     */
    public void handler(byte[] value) {
    }

    /** Writes a frame to the watch. */
    public void send(byte[] data, BluetoothClient client, String mac, BleWriteResponse response) {
        // Passes straight to client.write with the manager's service and write UUIDs; the frame is
        // sent as given, with no length check, and the response gets the write result.
        client.write(mac, VPOperateManager.SERVICE_UUID, VPOperateManager.WRITE_UUID, data, response);
    }

    // World clock: move by position, add, read, move, delete, add several, delete several.
    public void moveWorldClock(int from, int to, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void addWorldClock(WorldClock worldClock, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void readWorldClock(int crc, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    /**
     * Overload of moveWorldClock that names the clocks themselves instead of their positions.
     */
    public void moveWorldClock(WorldClock from, WorldClock to, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void deleteWorldClock(WorldClock worldClock, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    /**
     * The batch forms take a list; the base ignores them, just as it ignores the single forms.
     */
    public void addWorldClocks(List<WorldClock> worldClocks, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void deleteWorldClocks(List<WorldClock> worldClocks, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    // Classic BT: open, set, read.
    public void openBT(boolean isAutoConnect, boolean isAudioOpen, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    /**
     * Sets the classic-BT flags in one call: auto-connect, BT on, audio on and clearing of pairing
     * information.
     */
    public void settingBT(boolean isAutoConnect, boolean isBTOpen, boolean isAudioOpen, boolean isClearPairInfo, BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void readBTInfo(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    // Mini check-up: start, stop.
    public void startMiniCheckup(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void stopMiniCheckup(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    // Sport: control, read data, read state.
    public void controlSport(BluetoothClient client, String mac, BleWriteResponse response, ESportControlType controlType, ESportType sportType) {
    }

    /**
     * Reads the data of one sport type; readSportState takes no type.
     */
    public void readSportData(BluetoothClient client, String mac, BleWriteResponse response, ESportType sportType) {
    }

    public void readSportState(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    // ECG: read ids, read records.
    public void readEcgId(BluetoothClient client, String mac, BleWriteResponse response, TimeData timeData, EEcgDataType type, IECGReadIdListener listener) {
    }

    /**
     * ids picks the records to fetch, and the listener gets them; ManualEcgReader overrides this.
     */
    public void readEcgData(BluetoothClient client, String mac, BleWriteResponse response, int[] ids, boolean isReadRaw, IECGReadDataListener listener) {
    }

    // Diagnosis: start, stop.
    public void startTcmDiagnosis(BluetoothClient client, String mac, BleWriteResponse response, int detectMode, ITcmDiagnosisDetectListener listener) {
    }

    /**
     * Stops a diagnosis begun with startTcmDiagnosis; it takes no listener.
     */
    public void stopTcmDiagnosis(BluetoothClient client, String mac, BleWriteResponse response) {
    }
}

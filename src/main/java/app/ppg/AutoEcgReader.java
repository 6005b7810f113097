/*
 * Reads ECG records the watch measured automatically, reusing the manual reader's whole
 * request-and-frame sequence with only the record type byte changed to 0x03.
 */
package app.ppg;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.listener.data.IECGReadDataListener;

/**
 * Reads automatically measured ECG records: the manual reader's frames with type 0x03.
 */
public class AutoEcgReader extends ManualEcgReader {
    public AutoEcgReader() {
        super((byte) 0x03);
    }

    /**
     * Same as readEcgData: requests the ids in order and reports all records once the last one
     * ends.
     */
    public void readData(BluetoothClient client, String mac, BleWriteResponse response, int[] ids, boolean isReadRaw, IECGReadDataListener listener) {
        readEcgData(client, mac, response, ids, isReadRaw, listener);
    }
}

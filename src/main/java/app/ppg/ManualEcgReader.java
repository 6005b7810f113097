/*
 * Fetches ECG records from the watch one id at a time and builds each record from its frames.
 * readEcgData stores the link and the listener, resets the cursor and the results, and sends the
 * first request. handler is fed the watch's frames; it collects a head, then sample frames, then
 * an end, and on the end it stores the record and requests the next id. The listener gets the
 * whole list once the ids run out. Only one batch can run per instance, and a new readEcgData
 * discards any results gathered so far.
 */
package app.ppg;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.BaseHandler;
import com.veepoo.protocol.listener.data.IECGReadDataListener;
import com.veepoo.protocol.model.datas.EcgDetectResult;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.shareprence.VpSpGetUtil;
import com.veepoo.protocol.util.VpBleByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorbenix.EcgAdcParser;

/**
 * Reads manually measured ECG records, one id after another. Request: 0x97, type (0x02 manual),
 * id little-endian, raw flag. The watch answers with 0x97 frames of the same type whose byte 2 is
 * 1 for the record head (id, year little-endian, month, day, hour, minute, second), 2 for five
 * 3-byte samples (from byte 3, parsed for the watch's ECG type) and 3 for the end of the record.
 */
public class ManualEcgReader extends BaseHandler {
    /**
     * Record type byte sent in every request: 0x02 here, 0x03 for the automatic reader.
     */
    private final byte type;
    private BluetoothClient client;
    private String mac;
    private BleWriteResponse response;
    private int[] ids;
    /**
     * Index in ids of the next record to request; it is advanced before each request is sent.
     */
    private int next;
    private boolean isReadRaw;
    private IECGReadDataListener listener;
    /**
     * Finished records in request order; the listener gets a copy.
     */
    private final List<EcgDetectResult> results = new ArrayList<>();
    private int currentId;
    /**
     * Time of the record under way; it is null between an end frame and the next head, which is
     * how handler ignores stray ends.
     */
    private TimeData currentTime;
    /**
     * Samples of the record under way; each head frame clears them.
     */
    private final List<Integer> samples = new ArrayList<>();

    public ManualEcgReader() {
        this((byte) 0x02);
    }

    protected ManualEcgReader(byte type) {
        this.type = type;
    }

    @Override
    public void readEcgData(BluetoothClient client, String mac, BleWriteResponse response, int[] ids, boolean isReadRaw, IECGReadDataListener listener) {
        super.readEcgData(client, mac, response, ids, isReadRaw, listener);
        this.client = client;
        this.mac = mac;
        this.response = response;
        this.ids = ids;
        this.isReadRaw = isReadRaw;
        this.listener = listener;
        next = 0;
        results.clear();
        // Starts the chain: every later request is sent from handler when a record's end frame
        // arrives.
        requestNext();
    }

    private void requestNext() {
        // When no ids are left, including an empty ids array, the listener gets a copy, so a later
        // clear of results leaves the list it holds unchanged.
        if (next >= ids.length) {
            listener.readDataFinish(new ArrayList<>(results));
            return;
        }
        int id = ids[next++];
        byte[] value = new byte[20];
        value[0] = (byte) 0x97;
        value[1] = type;
        // The id is split little-endian into two bytes and only its low 16 bits go out, e.g. id
        // 300 sends 0x2C then 0x01.
        value[2] = (byte) id;
        value[3] = (byte) (id >> 8);
        value[4] = (byte) (isReadRaw ? 1 : 0);
        send(value, client, mac, response);
    }

    @Override
    public void handler(byte[] value) {
        super.handler(value);
        // Frames that arrive before any readEcgData, or that are too short to hold the kind byte,
        // are dropped.
        if (listener == null || value.length < 3) return;
        switch (value[2]) {
            case 1:
                // A head needs bytes 3 to 11; a shorter one is ignored and leaves the previous
                // record's state unchanged.
                if (value.length < 12) return;
                currentId = VpBleByteUtil.twoByteToUnsignedInt(value[4], value[3]);
                currentTime = new TimeData();
                currentTime.setYear(VpBleByteUtil.twoByteToUnsignedInt(value[6], value[5]));
                currentTime.setMonth(value[7]);
                currentTime.setDay(value[8]);
                currentTime.setHour(value[9]);
                currentTime.setMinute(value[10]);
                currentTime.setSecond(value[11]);
                // Any samples received before this head are discarded here.
                samples.clear();
                break;
            case 2:
                // The parser's output depends on the watch's ECG type, which is looked up again
                // for each sample frame.
                int ecgType = VpSpGetUtil.getVpSpVariInstance(mContext).getECGType();
                // The parsers read a 20-byte frame's samples from its index 1: the copy starts at byte 2 and keeps 20 bytes.
                for (int sample : EcgAdcParser.INSTANCE.parseEcgData(Arrays.copyOfRange(value, 2, value.length + 2), ecgType)) {
                    samples.add(sample);
                }
                break;
            case 3:
                // An end with no head seen is ignored.
                if (currentTime == null) return;
                // Copies the boxed samples into the int array that EcgDetectResult takes; a record
                // with no sample frames gets an empty array.
                int[] ecgData = new int[samples.size()];
                for (int i = 0; i < ecgData.length; i++) {
                    ecgData[i] = samples.get(i);
                }
                results.add(new EcgDetectResult(currentId, currentTime, ecgData));
                // Clearing the time before requestNext means a repeated end frame adds no
                // duplicate record.
                currentTime = null;
                requestNext();
                break;
            default:
                break;
        }
    }
}

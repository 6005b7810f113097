/*
 * Reads stored ECG records from the device in two stages. readEcgData(..., type, ...) first picks
 * an ID callback for the data type, then readEcgId sends a 0x96 request built from the type and a
 * timestamp. Replies come in through handler. Packets starting 0x96 are ID-list packets: they are
 * buffered in datas, parsed by EcgIdReader on the closing packet, and handed to the stored
 * idListener, which passes the IDs to autoReader or manualReader. Packets starting 0x97 carry
 * record data and are routed by their second byte to the same reader. Because idListener and datas
 * are shared fields, readEcgId must have run before the device's ID packets arrive.
 */
package app.ppg;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.BaseHandler;
import com.veepoo.protocol.listener.data.IECGReadDataListener;
import com.veepoo.protocol.listener.data.IECGReadIdListener;
import com.veepoo.protocol.listener.data.INewECGDataReportListener;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.enums.EEcgDataType;
import com.veepoo.protocol.util.VpBleByteUtil;

import dorbenix.EcgIdReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 读ECGid
 */

public class EcgReadHandler extends BaseHandler {

    /**
     * Rebuilt each time a closing ID packet arrives, so it only reflects the most recent listing.
     */
    EcgIdReader idReader;
    /**
     * Both readers are created once and reused for every request, so any state they keep spans
     * requests.
     */
    ManualEcgReader manualReader = new ManualEcgReader();
    AutoEcgReader autoReader = new AutoEcgReader();

    /**
     * Set by readEcgId and read only in handleEcgPacket, on the closing packet or the no-ID
     * packet.
     */
    IECGReadIdListener idListener;
    IECGReadDataListener dataListener;

    /**
     * For AUTO and MANUALLY, the callback turns a null or empty ID list into readDataFinish with
     * an empty list, so the caller still gets a finish call; otherwise the IDs go to the matching
     * reader. For ALL, the callback does nothing with the IDs, and any other type returns before
     * anything is sent.
     */
    public void readEcgData(final BluetoothClient mClient, final String mac, final BleWriteResponse resp, final TimeData mTimeData, EEcgDataType type, final IECGReadDataListener dataListener, final boolean isReadRaw) {

        // The callbacks read the field through EcgReadHandler.this rather than the parameter, so a
        // later call that replaces it also redirects a request that is still pending.
        this.dataListener = dataListener;
        IECGReadIdListener idListener;
        switch (type) {
            case AUTO:
                idListener = new IECGReadIdListener() {
                    @Override
                    public void readIdFinish(int[] id) {
                        if (id == null || id.length == 0) {
                            EcgReadHandler.this.dataListener.readDataFinish(Collections.EMPTY_LIST);
                            return;
                        }
                        autoReader.readData(mClient, mac, resp, id, isReadRaw, EcgReadHandler.this.dataListener);
                    }
                };
                break;
            case MANUALLY:
                idListener = new IECGReadIdListener() {
                    @Override
                    public void readIdFinish(int[] id) {
                        if (id == null || id.length == 0) {
                            EcgReadHandler.this.dataListener.readDataFinish(Collections.EMPTY_LIST);
                            return;
                        }
                        manualReader.readEcgData(mClient, mac, resp, id, isReadRaw, EcgReadHandler.this.dataListener);
                    }
                };
                break;
            case ALL:
                idListener = new IECGReadIdListener() {
                    @Override
                    public void readIdFinish(int[] id) {
                    }
                };
                break;
            default:
                return;
        }

        readEcgId(mClient, mac, resp, mTimeData, type, idListener);

    }

    /**
     * The mode byte written here is what handleEcgPacket later tests in byte 1 of the reply: 2
     * selects the manual IDs and 3 the auto IDs. So a request built with 1 (ALL) never gets a
     * readIdFinish from a closing packet.
     */
    @Override
    public void readEcgId(BluetoothClient mClient, String mac, BleWriteResponse resp, TimeData mTimeData, EEcgDataType type, IECGReadIdListener listener) {
        super.readEcgId(mClient, mac, resp, mTimeData, type, listener);
        idListener = listener;
        byte[] value = null;
        switch (type) {
            case AUTO:
                value = buildEcgRequest((byte) 3, mTimeData);
                break;
            case ALL:
                value = buildEcgRequest((byte) 1, mTimeData);
                break;
            case MANUALLY:
                value = buildEcgRequest((byte) 2, mTimeData);
                break;
        }
        super.send(value, mClient, mac, resp);
    }

    /**
     * Skips the ID query and always hands the given IDs to manualReader.
     */
    @Override
    public void readEcgData(BluetoothClient mClient, String mac, BleWriteResponse resp, int[] ids, boolean isReadRaw, IECGReadDataListener listener) {
        super.readEcgData(mClient, mac, resp, ids, isReadRaw, listener);
        manualReader.readEcgData(mClient, mac, resp, ids, isReadRaw, listener);
    }

    /**
     * Holds the middle packets (index byte 2) of one ID listing, in arrival order; index 1 empties
     * it and index 3 consumes it.
     */
    List<byte[]> datas = new ArrayList<>();

    /**
     * Byte 1 is the mode and byte 2 the packet index. For example, indexes 1, 2, 2, 3 with byte 1
     * equal to 0x03 buffer two packets and then deliver the auto IDs. Index 4 delivers null, which
     * the AUTO/MANUALLY callbacks turn into an empty list. The 0xa2/0xa3 report check is only
     * reached when the index byte is none of 1 to 4.
     */
    public void handleEcgPacket(byte[] value) {
        byte rtt = value[1];
        byte pckIdx = value[2];
        new StringBuilder().append("ecg->id=").append(VpBleByteUtil.byte2HexForShow(value));
        if (pckIdx == 0x01) {
            //第一包，清空缓存
            datas.clear();
        } else if (pckIdx == 0x02) {
            datas.add(value);
        } else if (pckIdx == 0x03) {
            idReader = new EcgIdReader(datas);
            int[] manualIds = idReader.getManualIds();
            int[] autoIds = idReader.getAutoIds();
            if (rtt == 0x02) idListener.readIdFinish(manualIds);
            else if (rtt == 0x03) idListener.readIdFinish(autoIds);
        } else if (pckIdx == 0x04) {
            new StringBuilder().append("ecg->no id get:").append(rtt);
            idListener.readIdFinish(null);
        } else if (rtt == (byte) 0xa2 || rtt == (byte) 0xa3) { //新的检测数据上报
            if (ecgReportListener != null)
                ecgReportListener.onNewECGDetectDataReport();
        }
    }


    /**
     * Builds a 20-byte frame: byte 0 is 0x96, byte 1 the mode, bytes 2 and 3 the year low byte
     * first, and bytes 4 to 8 month, day, hour, minute and second one byte each. The remaining
     * bytes stay zero.
     */
    protected byte[] buildEcgRequest(byte type, TimeData mTimeData) {
        byte[] value = new byte[20];
        value[0] = (byte) 0x96;
        value[1] = type;
        value[2] = VpBleByteUtil.loUint16((short) mTimeData.getYear());
        value[3] = VpBleByteUtil.hiUint16((short) mTimeData.getYear());
        value[4] = VpBleByteUtil.loUint16((short) mTimeData.getMonth());
        value[5] = VpBleByteUtil.loUint16((short) mTimeData.getDay());
        value[6] = VpBleByteUtil.loUint16((short) mTimeData.getHour());
        value[7] = VpBleByteUtil.loUint16((short) mTimeData.getMinute());
        value[8] = VpBleByteUtil.loUint16((short) mTimeData.getSecond());
        return value;
    }


    /**
     * Optional; while it is null, new-report packets are ignored.
     */
    private INewECGDataReportListener ecgReportListener;

    public void setEcgReportListener(INewECGDataReportListener ecgReportListener) {
        this.ecgReportListener = ecgReportListener;
    }

    /**
     * Only byte 0 values 0x96 and 0x97 are acted on here; for 0x97, second bytes other than 2 and
     * 3 are dropped.
     */
    @Override
    public void handler(byte[] value) {

        super.handler(value);
        if (value[0] == (byte) 0x96) {
            handleEcgPacket(value);
        } else if (value[0] == (byte) 0x97) {
            if (value[1] == (byte) 0x02) {
                //manual
                manualReader.handler(value);
            } else if (value[1] == (byte) 0x03) {
                //auto
                autoReader.handler(value);
            }
        }
    }

}

/*
 * Runs one measurement session on the device and assembles its result. startTcmDiagnosis stores
 * the listener and mode, clears the sample lists and sends a 0x93 start command; stopTcmDiagnosis
 * sends the stop command with the same mode. Device replies go to handleData, which keys on byte
 * 3. A value of 0 starts timing and reports sampling info, 1 reports live state, and 5 collects
 * diagnosis packets that are merged and parsed. A value of 3 or 4 finishes the session by filling
 * the stored diagnosis with timing, frequency and the buffered samples. handleAdcData decodes
 * 3-byte samples into the lists and forwards each packet's samples. Both handlers return early
 * until startTcmDiagnosis has set the listener.
 */
package app.ppg;

import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.BaseHandler;
import com.veepoo.protocol.listener.data.ITcmDiagnosisDetectListener;
import com.veepoo.protocol.model.datas.EcgDetectInfo;
import com.veepoo.protocol.model.datas.TcmDiagnosis;
import com.veepoo.protocol.model.datas.TcmDiagnosisDetectState;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.enums.EDeviceStatus;
import com.veepoo.protocol.shareprence.VpSpGetUtil;
import com.veepoo.protocol.util.VpBleByteUtil;

import dorbenix.ConvertHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcmDiagnosisHandler extends BaseHandler {

    /**
     * Stays null until startTcmDiagnosis; until then handleData and handleAdcData drop every
     * packet.
     */
    ITcmDiagnosisDetectListener diagnosisListener;

    /**
     * Reset to null by the session-start reply and set by parseDiagnosis on the last diagnosis
     * packet. If it is still null when the session finishes, an empty TcmDiagnosis takes its
     * place.
     */
    TcmDiagnosis diagnosis = null;

    byte cmdStart = 0x01; // 开始测量
    byte cmdEnd = 0x02;   // 停止测量
    byte cmdRawData = 0x03;
    byte cmdAutoTest = 0x04;
    /**
     * Kept so that stopTcmDiagnosis sends the same mode byte as the start command.
     */
    private int detectMode = 0;

    /**
     * startTime and startMillis are set by the session-start reply and endMillis by the finishing
     * reply; their difference becomes the duration.
     */
    TimeData startTime;
    long startMillis;
    long endMillis;
    /**
     * Stays at 250 until the session-start reply supplies the draw frequency.
     */
    int sampleFrequency = 250; // 采样频率
    /**
     * Appended to by handleAdcData, cleared at session start, and copied into arrays when the
     * session finishes.
     */
    CopyOnWriteArrayList<Integer> mUnionECGList = new CopyOnWriteArrayList<>();
    CopyOnWriteArrayList<Integer> filterList = new CopyOnWriteArrayList<>();
    CopyOnWriteArrayList<Integer> powerList = new CopyOnWriteArrayList<>();

    /**
     * Keeps bits 0 to 20 and fills bits 21 to 31 from bit 21, giving a range of -2097152 to
     * 2097151. For example, 0x1FFFFF has bit 21 clear and stays 2097151, while 0x200000 has it set
     * and becomes 0xFFE00000, which is -2097152.
     */
    public static int signExtend21(int value) {
        //处理符号位（以 bit21 为符号位进行符号扩展）
        int sign = (value >> 21) & 0x01;
        if (sign == 0) {
            value &= 0x001FFFFF;
        } else {
            value |= 0xFFE00000;
        }
        return value;
    }

    /**
     * 开始测量
     *
     * @param resp
     * @param listener
     */
    @Override
    public void startTcmDiagnosis(BluetoothClient mClient, String mac, BleWriteResponse resp, int detectMode, ITcmDiagnosisDetectListener listener) {
        super.startTcmDiagnosis(mClient, mac, resp, detectMode, listener);
        diagnosisListener = listener;
        this.detectMode = detectMode;
        byte[] value = buildCommand(cmdStart, detectMode);
        // The lists are cleared before the start command goes out, so samples from the new session
        // never mix with an earlier one.
        mUnionECGList.clear();
        filterList.clear();
        powerList.clear();
        super.send(value, mClient, mac, resp);
    }

    /**
     * Unboxes the list into a new int[]; an empty list gives an empty array.
     */
    private int[] ppgArray() {
        int[] ecgs = new int[mUnionECGList.size()];
        for (int i = 0; i < mUnionECGList.size(); i++) {
            ecgs[i] = mUnionECGList.get(i);
        }
        return ecgs;
    }

    private int[] filterArray() {
        int[] filters = new int[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i);
        }
        return filters;
    }

    /**
     * The result depends only on powerList, which holds the packet number recorded for each
     * filtered sample.
     */
    private int[] powerArray(int frqence) {
        int[] powers = new int[powerList.size()];
        for (int i = 0; i < powerList.size(); i++) {
            powers[i] = powerList.get(i);
        }
        return powers;
    }

    /**
     * Reads bytes 4–5 and 6–7 as unsigned little-endian values by joining their hex strings high
     * byte first; for example, 0xFA then 0x00 gives "00FA", which is 250. A null or short packet
     * yields a default EcgDetectInfo.
     */
    private EcgDetectInfo parseEcgInfo(byte[] value) {
        if (value == null || value.length < 20) return new EcgDetectInfo();
        String[] hexParts = VpBleByteUtil.byte2HexToStrArr(value);
        int angle = Integer.valueOf(hexParts[5] + hexParts[4], 16);
        int desFrequency = Integer.valueOf(hexParts[7] + hexParts[6], 16);
        return new EcgDetectInfo(angle, desFrequency);
    }

    /**
     * Cleared when packet 1 arrives, appended for each packet, and merged when the current packet
     * number equals the total.
     */
    List<byte[]> diagnosisPackets = new ArrayList<>();

    /**
     * 合并ECG多诊断包的数据（每包取第6字节起的14字节）
     *
     * @return
     */
    private byte[] mergeDiagnosisPackets() {

        // Each packet contributes its bytes 6 to 19. Five packets therefore give 70 bytes, the
        // minimum parseDiagnosis accepts; with fewer, it returns an empty result.
        byte[] buffer = new byte[diagnosisPackets.size() * 14];
        for (int i = 0; i < diagnosisPackets.size(); i++) {
            System.arraycopy(diagnosisPackets.get(i), 6, buffer, i * 14, 14);
        }
        return buffer;
    }

    /**
     * Two codes map to CHARGING and two to CHARG_LOW; any code not listed falls back to BUSY.
     */
    private EDeviceStatus toDeviceStatus(byte deviceStatus) {
        EDeviceStatus statusEnum;
        switch (deviceStatus) {
            case 0x00:
                statusEnum = EDeviceStatus.FREE;//空闲
                break;
            case 0x01:
                statusEnum = EDeviceStatus.DETECT_PPG;//测量ppg
                break;
            case 0x02:
                statusEnum = EDeviceStatus.CHARGING;//正在充电
                break;
            case 0x03:
                statusEnum = EDeviceStatus.CHARG_LOW;//电量低
                break;
            case (byte) 0xfd:
                statusEnum = EDeviceStatus.CHARGING;//正在充电
                break;
            case (byte) 0xfc:
                statusEnum = EDeviceStatus.UNPASS_WEAR;//检测佩戴未通过
                break;
            case (byte) 0xef:
                statusEnum = EDeviceStatus.CHARG_LOW;//电量低
                break;
            case (byte) 0xff:
                statusEnum = EDeviceStatus.BUSY;//系统繁忙
                break;

            default:
                statusEnum = EDeviceStatus.BUSY;//繁忙的
                break;
        }
        return statusEnum;

    }

    /**
     * raw原始数据解析
     *
     * @param value
     * @return
     */
    public TcmDiagnosisDetectState parseDetectState(byte[] value) {
        // Fewer than 20 bytes gives a default state. The Byte labels in the comments count from 1,
        // so Byte17 is values[16]. Two-byte fields are little-endian, and pwv and pat are in
        // tenths: bytes 17 and 18 of 0x2C and 0x01 make 0x012C, which is 300, so pat is 30.0.
        if (value == null || value.length < 20) return new TcmDiagnosisDetectState();
        int[] values = VpBleByteUtil.byte2HexToIntArr(value);
        String[] hexParts = VpBleByteUtil.byte2HexToStrArr(value);

        int leadOff = values[1];
        int resp = values[2];
        int hr = values[3];
        // Passes the raw signed byte, which matches the (byte) casts in toDeviceStatus's cases.
        EDeviceStatus deviceStatus = toDeviceStatus(value[4]);
        int leadOffType = values[5];
        int hrv = values[6];
        int af = values[7];
        int me = values[8];
        int sv = values[9];
        int ev = values[10];

        int idBP = values[11];
        int idHR = values[12];
        int idLF = values[13];
        int value14 = Integer.valueOf(hexParts[15] + hexParts[14], 16);//Byte15/16
        int value19 = values[19];//Byte20

        float pwv = values[16] / 10f;//Byte17
        float pat = Integer.valueOf(hexParts[18] + hexParts[17], 16) / 10f;//Byte18/19

        TcmDiagnosisDetectState state = new TcmDiagnosisDetectState(
                leadOff, resp, hr,
                deviceStatus,
                leadOffType, hrv,
                af, me, sv, ev,
                idBP, idHR, idLF, value14,
                value19
        );
        state.setPwv(pwv);
        state.setPat(pat);

        return state;
    }

    /**
     * raw 数据
     *
     * @return
     */
    public TcmDiagnosis parseDiagnosis(byte[] value) {
        // Takes the merged buffer built by mergeDiagnosisPackets, not a single packet, so offsets
        // count from the start of that buffer; under 70 bytes gives an empty TcmDiagnosis.
        if (value == null || value.length < 70) return new TcmDiagnosis();
        int[] values = VpBleByteUtil.byte2HexToIntArr(value);
        String[] hexParts = VpBleByteUtil.byte2HexToStrArr(value);

        TcmDiagnosis diagnosis = new TcmDiagnosis();

        int leadOffType = values[0];//Byte1.导联脱落类型

        int diagnosis8[] = new int[8];//Byte2~Byte9
        System.arraycopy(values, 1, diagnosis8, 0, 8);


        int hr = values[9];//Byte10.hr
        int resp = values[10];//Byte11.resp
        int hrv = values[11];//Byte12.hrv
        // Two-byte fields joined this way are unsigned, from 0 to 65535, and never negative.
        int qtTime = Integer.valueOf(hexParts[13] + hexParts[12], 16);//Byte13/14. qt
        int diseaseRisk = values[14]; // Byte15.疾病风险
        int pressureIndex = values[15]; // Byte16.压力指数
        int fatigueIndex = values[16]; // Byte17.疲劳指数

        int myocarditisRisk = values[17];// Byte18.心肌炎症风险
        int heartDisease = values[18]; // Byte19.心脏病风险
        int cardioarterial = values[19]; // Byte20.动脉硬化风险
        int risk32[] = new int[32];
        System.arraycopy(values, 20, risk32, 0, 32); // Byte21~Byte52

        int qrsTime = Integer.valueOf(hexParts[53] + hexParts[52], 16); // qrs时间
        int qrsAmplitude = Integer.valueOf(hexParts[55] + hexParts[54], 16); // qrs 振幅
        int curPWV = Integer.valueOf(hexParts[57] + hexParts[56], 16); // PWV
        int stValue = Integer.valueOf(hexParts[59] + hexParts[58], 16); // ST段

        // Four bytes, little-endian, read as unsigned so that a top byte of 0x80 or above keeps its
        // 32 bits: all ones gives -1.
        int hrvSDNNRR = Integer.parseUnsignedInt(hexParts[63] + hexParts[62] + hexParts[61] + hexParts[60], 16); // SDNN
        int hrvRMSSD = Integer.parseUnsignedInt(hexParts[67] + hexParts[66] + hexParts[65] + hexParts[64], 16); // RMSSD
        // Stored in tenths and divided by 10 when set, so 0x01F4 (500) gives a pat of 50.0.
        int patTenths = Integer.valueOf(hexParts[69] + hexParts[68], 16); // pat*10

        diagnosis.setLeadOffType(leadOffType);

        diagnosis.setHeartRate(hr);
        diagnosis.setRespRate(resp);
        diagnosis.setHrv(hrv);
        diagnosis.setQtTime(qtTime);

        diagnosis.setPwvMeanVal(curPWV);
        diagnosis.setDiagnosis8(diagnosis8);
        diagnosis.setDiseaseRisk(diseaseRisk);
        diagnosis.setPressureIndex(pressureIndex);
        diagnosis.setFatigueIndex(fatigueIndex);
        diagnosis.setMyocarditisRisk(myocarditisRisk);
        diagnosis.setChdRisk(heartDisease);
        diagnosis.setAngioscleroticRisk(cardioarterial);
        diagnosis.setRisk32(risk32);
        diagnosis.setQrsTime(qrsTime);
        diagnosis.setQrsAmp(qrsAmplitude);
        diagnosis.setStMeanAmp(stValue);
        diagnosis.setDiseaseSdnn(hrvSDNNRR);
        diagnosis.setDiseaseRmssd(hrvRMSSD);

        diagnosis.setPat(patTenths / 10f);
        return diagnosis;
    }


    /**
     * ecg 命令定义
     *
     * @param type
     * @return
     */
    protected byte[] buildCommand(byte type, int detectMode) {
        // Builds 20 bytes: 0x93, 0x08, the command, then the mode truncated to its low 8 bits (a
        // mode of 256 becomes 0), with the rest zero.
        byte[] value = new byte[20];
        value[0] = (byte) 0x93;
        value[1] = (byte) 0x08;
        value[2] = type;
        value[3] = (byte) (detectMode);

        return value;
    }

    /**
     * 处理返回的ecg raw  detect_state rtt notify
     *
     * @param value
     */
    public void handleData(byte[] value) {
        new StringBuilder().append("**ecg---Handlers-->").append(ConvertHelper.bytesToString(value));
        if (diagnosisListener == null) return;
        Log.e("Test", "handlers ->" + value[4]);
        // A byte 3 of 0 marks session start: it clears the previous diagnosis, records the clock
        // and takes the sample frequency from the info.
        if (value[1] == 0x08 && value[3] == 0x00) {
            diagnosis = null;
            startTime = new TimeData();
            startTime.setCurrentTime();
            startMillis = System.currentTimeMillis();
            EcgDetectInfo info = parseEcgInfo(value);
            sampleFrequency = info.getDrawFrequency();
            new StringBuilder().append("ECGDetectOprate frequency \uff1a").append(sampleFrequency);
            // When the stored ECG type is 9, the reported frequency is replaced by the draw
            // frequency.
            if (VpSpGetUtil.getVpSpVariInstance(mContext).getECGType() == 9) {
                info.setFrequency(info.getDrawFrequency());
            }
            diagnosisListener.onTcmDiagnosisDetectInfoChange(info);
        } else if (value[1] == 0x08 && value[3] == 0x01) {
            diagnosisListener.onTcmDiagnosisDetectStateChange(parseDetectState(value));
        } else if (value[1] == 0x08) {
            Log.e("Test", "value[1]  ->" + value[1]);
            // A byte 3 of 3 or 4 both finish the session; setSuccess is true only for 4.
            if (value[3] == 0x03 || value[3] == 0x04) {
                endMillis = System.currentTimeMillis();
                VpSpGetUtil.getVpSpVariInstance(mContext).getECGType();

                // Without a parsed result, the listener still receives timing, frequency and the
                // buffered samples.
                if (diagnosis == null) diagnosis = new TcmDiagnosis(); // 未收到多诊断结果时使用空结果

                diagnosis.setTimeBean(startTime);
                // Integer division truncates, so 12,500 ms gives 12 seconds.
                diagnosis.setDuration((int) ((endMillis - startMillis) / 1000l));
                diagnosis.setFrequency(sampleFrequency);

                diagnosis.setFilterSignals(filterArray());
                diagnosis.setPpgSignals(ppgArray());
                diagnosis.setPowers(powerArray(sampleFrequency));
                diagnosis.setSuccess(value[3] == 0x04);

                diagnosisListener.onTcmDiagnosisDiagnosisChange(diagnosis);
                new StringBuilder().append("**ecg---Handlers--> \u6d4b\u8bd5\u6210\u529f mEcgDiagnosis = ").append(diagnosis);
            } else if (value[3] == 0x05) {
                //ecg多诊断数据解析
                Log.e("Test", "value[3]  ->" + value[4]);
                // A short packet is skipped without touching the packets already buffered.
                if (value.length < 20) return;
                byte curPackage = value[4];
                byte totalPackage = value[5];
                new StringBuilder().append("**ecg---Handlers-->  ECG\u591a\u8bca\u65ad\u5305[").append(curPackage)
                        .append("/").append(totalPackage).append("]");
                // Packets are expected in order starting from 1; a total of 1 is parsed as soon as
                // it arrives.
                if (curPackage == 0x01) diagnosisPackets.clear();
                diagnosisPackets.add(value);
                if (curPackage == totalPackage) {
                    diagnosis = parseDiagnosis(mergeDiagnosisPackets());
                    new StringBuilder().append("**ecg---Handlers-->  ECG\u591a\u8bca\u65ad\u7ed3\u679c:")
                            .append(diagnosis.toString());
                }
            }
        }
    }

    /**
     * Needs 20 or more bytes and a listener. The last four bytes are trailing fields: frequency at
     * length−4, current packet at length−3 and total at length−1. Samples come from byte 1 up to
     * just before them.
     */
    public void handleAdcData(byte[] value) {
        if (value == null || value.length < 20 || diagnosisListener == null) return;
        int frequency = value[value.length - 4];
        int curPackage = value[value.length - 3] & 0xff;
        int totalPackage = value[value.length - 1] & 0xff;

        List<Integer> rawData = new ArrayList<>();
        // 判断数据的类型
        int dataType = 0;
        // 0x81 gives 1, 0x82 gives 2, 0x88 gives 3, and any other first byte gives 0.
        if (value[0] == (byte) 0x81) {
            dataType = 1;
        } else {
            dataType = 0;
        }
        if (value[0] == (byte) 0x82)
            dataType = 2;
        if (value[0] == (byte) 0x88) {
            dataType = 3;
        }

        // 0x808080 为无效数据，跳过
        int invalidSample = 8421504;

        // 每3个字节为一个数据点
        for (int i = 1; i < value.length - 4; i += 3) {
            // The masks remove the sign extension from shifting signed bytes, giving an unsigned
            // 24-bit value. For example, 0xFF 0xFF 0xFE gives 0xFFFFFE; bit 21 is set, so
            // signExtend21 returns -2.
            int sample = (value[i] << 16) & 0xff0000
                    | (value[i + 1] << 8) & 0xff00
                    | (value[i + 2] & 0xff);
            if (sample != invalidSample) {
                sample = signExtend21(sample);
                // Type 3 samples go to filterList, each with its packet number in powerList; all
                // other types go to mUnionECGList. Every valid sample is also kept in rawData for
                // this packet's callback.
                if (dataType == 3) {
                    filterList.add(sample);
                    powerList.add(curPackage);
                } else {
                    mUnionECGList.add(sample);
                }
                rawData.add(sample);
            }
        }
        int[] ppg = new int[rawData.size()];
        for (int i = 0; i < rawData.size(); i++) {
            ppg[i] = rawData.get(i);
        }
        // The listener gets only this packet's valid samples, so the array can hold fewer than
        // five values.
        diagnosisListener.onEcgADCChange(dataType, ppg, curPackage, totalPackage);
    }

    /**
     * 停止测量
     *
     * @param mClient
     * @param mac
     * @param resp
     */
    @Override
    public void stopTcmDiagnosis(BluetoothClient mClient, String mac, BleWriteResponse resp) {
        super.stopTcmDiagnosis(mClient, mac, resp);
        // Sends the stop command only. The finished diagnosis reaches the listener later, through
        // handleData, when the device replies with 3 or 4.
        byte[] value = buildCommand(cmdEnd, detectMode);
        super.send(value, mClient, mac, resp);
    }

}

/*
 * Runs each protocol job end to end on the Robolectric main looper. A call on a manager or handler
 * writes frames to the watch, and the test checks them with last() or sent(n). It then feeds the
 * watch's answer frames back with reply() and reads what the listener proxies logged with take()
 * and arg(). Every test starts with connect() on its own address. Within a test the steps must
 * keep their order, because later commands are built from state that earlier replies left, such as
 * the local world clock list. Also, take() clears the log, so each check sees only the calls made
 * since the previous one.
 */
package app.ppg;

import static com.velrivia.vpdemo.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.IMiniCheckupOptListener;
import com.veepoo.protocol.listener.data.IDeviceBTConnectionListener;
import com.veepoo.protocol.listener.data.IDeviceBTInfoListener;
import com.veepoo.protocol.listener.data.IDeviceSportReportListener;
import com.veepoo.protocol.listener.data.IECGReadDataListener;
import com.veepoo.protocol.listener.data.IPPGRawDataReadListener;
import com.veepoo.protocol.listener.data.IPPGRealTimeTransferOptListener;
import com.veepoo.protocol.listener.data.IPPGSwitchOperaterListener;
import com.veepoo.protocol.listener.data.ISportControlOptListener;
import com.veepoo.protocol.listener.data.ITcmDiagnosisDetectListener;
import com.veepoo.protocol.listener.data.IWorldClockOptListener;
import com.veepoo.protocol.model.datas.EcgDetectResult;
import com.veepoo.protocol.model.datas.PPGRawData;
import com.veepoo.protocol.model.datas.PPGReadData;
import com.veepoo.protocol.model.datas.SportControlDataInfo;
import com.veepoo.protocol.model.datas.TcmDiagnosis;
import com.veepoo.protocol.model.datas.TcmDiagnosisDetectState;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.datas.WorldClock;
import com.veepoo.protocol.model.enums.EDeviceStatus;
import com.veepoo.protocol.model.enums.EEcgDataType;
import com.veepoo.protocol.model.enums.ESportControlType;
import com.veepoo.protocol.model.enums.ESportType;
import com.veepoo.protocol.model.enums.PPGSwitchStatus;
import com.veepoo.protocol.model.enums.PPGTestMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;

import standin.Watch;

/** Each job from the caller's call through the watch's reply frames to the listener. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolJobsTest extends WatchLink {

    /**
     * Add, read, move and delete on one clock list; move and delete find indices and ids in the
     * list that the earlier acks and read built, so each step depends on the ones before it.
     */
    @Test
    public void worldClockAddReadMoveDelete() {
        connect("AA:BB:CC:05:01:01");
        WorldClockManager clocks = WorldClockManager.Companion.getInstance();
        clocks.setListener(listener(IWorldClockOptListener.class));
        // A 6-byte name makes a 17-byte record: two frames.
        clocks.addWorldClock(new WorldClock(3, -5, "London"), client, mac, resp);
        // Packet 1 of 2 holds 16 record bytes after the four header bytes: A0 with 14, the length
        // of the fields after it (3 + 3 + 8), A1 with id 3, A2 with -5 as 0xFB, and A3 with length
        // 6 and the first five letters; sent(1) is the frame before the last.
        assertArrayEquals(Watch.frame(0xBE, 1, 1, 2, 0xA0, 14, 0, 0xA1, 1, 3, 0xA2, 1, 0xFB, 0xA3, 6, 'L', 'o', 'n', 'd', 'o'), sent(1));
        // Packet 2 of 2 carries the one name byte left over, 17 - 16.
        assertArrayEquals(Watch.frame(0xBE, 1, 2, 2, 'n'), last());
        // Ack: status 1, then the clock id as two little-endian bytes, which the success callback
        // echoes.
        reply(0xBE, 1, 1, 3, 0);
        assertEquals("onWorldClockOptSuccess ADD 3", take());

        clocks.readWorldClock(0x1234, client, mac, resp);
        // The read argument goes out high byte first, unlike the little-endian values in the
        // replies.
        assertArrayEquals(Watch.frame(0xBE, 2, 0x12, 0x34), last());
        // Content: length 28 (its own two bytes included), then two A0 records.
        reply(0xBE, 2, 1, 1, 2, 28, 0, 0xA0, 10, 0, 0xA1, 1, 3, 0xA2, 1, 8, 0xA3, 2, 'U', 'K');
        // Packet 2 of 2 holds the second 13-byte record whole, so 2 + 13 + 13 gives the 28 above;
        // one callback lists both clocks once the last packet is in.
        reply(0xBE, 2, 1, 2, 2, 0xA0, 10, 0, 0xA1, 1, 4, 0xA2, 1, 0xFB, 0xA3, 2, 'N', 'Y');
        WorldClock uk = new WorldClock(3, 8, "UK");
        // A2 is taken as a signed byte, so 0xFB gives -5.
        WorldClock ny = new WorldClock(4, -5, "NY");
        assertEquals("onWorldClockReadSuccess " + List.of(uk, ny) + " 0", take());

        // Moving by clock looks both up in the list the read built: uk at index 0, ny at 1.
        clocks.moveWorldClock(uk, ny, client, mac, resp);
        assertArrayEquals(Watch.frame(0xBE, 3, 0, 1), last());
        reply(0xBE, 3, 1, 3, 0);
        assertEquals("onWorldClockOptSuccess MOVE 3", take());
        // The acked move swapped them in the local list, so the same pair now resolves to 1 and 0.
        clocks.moveWorldClock(uk, ny, client, mac, resp);
        assertArrayEquals("swapped in the local list", Watch.frame(0xBE, 3, 1, 0), last());

        clocks.deleteWorldClock(ny, client, mac, resp);
        // Delete names the clock by its id, 4, not by its index.
        assertArrayEquals(Watch.frame(0xBE, 4, 4), last());
        reply(0xBE, 4, 1, 4, 0);
        assertEquals("onWorldClockOptSuccess DELETE 4", take());
        // After the delete ack ny is gone from the local list, so moving it writes nothing and
        // fails at once.
        int count = sentCount();
        clocks.moveWorldClock(uk, ny, client, mac, resp);
        assertEquals("gone from the local list", count, sentCount());
        assertEquals("onWorldClockOptFailed MOVE", take());

        // Batches go out from a thread without waiting for acks; each ack applies its own clock.
        WorldClock paris = new WorldClock(5, 1, "Paris");
        WorldClock tokyo = new WorldClock(6, 9, "Tokyo");
        clocks.addWorldClocks(List.of(paris, tokyo), client, mac, resp);
        // Each five-letter name makes a 16-byte record that fits in one frame, so the two adds are
        // two writes; waitFor polls because the batch is written off the main thread.
        waitFor(() -> sentCount() == count + 2);
        reply(0xBE, 1, 1, 5, 0);
        reply(0xBE, 1, 1, 6, 0);
        // uk is the only clock left, so the acks put paris at 1 and tokyo at 2.
        clocks.moveWorldClock(paris, tokyo, client, mac, resp);
        assertArrayEquals(Watch.frame(0xBE, 3, 1, 2), last());
        clocks.deleteWorldClocks(List.of(uk, paris), client, mac, resp);
        // count + 5 covers the two adds, the move and the two deletes.
        waitFor(() -> sentCount() == count + 5);
        reply(0xBE, 4, 1, 3, 0);
        reply(0xBE, 4, 1, 5, 0);
        // Discards the delete callbacks; only the next move's result is checked.
        take();
        // uk left the list with its ack, so this move is refused locally: the write count stays
        // put and a failure is reported.
        clocks.moveWorldClock(uk, tokyo, client, mac, resp);
        assertEquals(count + 5, sentCount());
        assertEquals("onWorldClockOptFailed MOVE", take());
    }

    /**
     * A start command with its ack, then a report spread over two frames that both listeners
     * receive once it is whole.
     */
    @Test
    public void sportControlResultAndMultiFrameReport() {
        connect("AA:BB:CC:05:02:01");
        SportControlHandler sport = SportControlHandler.Companion.getInstance();
        sport.setSportControlListener(listener(ISportControlOptListener.class));
        sport.setSportReportListener(listener(IDeviceSportReportListener.class));
        sport.controlSport(client, mac, resp, ESportControlType.START, ESportType.CYCLING);
        assertArrayEquals(Watch.frame(0xDA, 1, 3, 0, 1), last());
        // Sub 1 with status 1 acknowledges the control command.
        reply(0xDA, 1, 1);
        assertEquals("onSportControlOptSuccess", take());

        // Frame 1 of 2 (its A0 field holds the count); fields run on into frame 2.
        reply(0xDA, 3, 0, 1, 0xA0, 1, 2, 0xA1, 2, 3, 0, 0xA2, 1, 5, 0xA5, 4, 0x10, 0x27, 0, 0);
        // Nothing is delivered until the frame count given in A0 has arrived.
        assertEquals("", take());
        // Frame 2 finishes the report: A6 gives distance 0x03E8 = 1000, A7 heart rate 96 and A9
        // pace 0x012C = 300, all little-endian.
        reply(0xDA, 3, 0, 2, 0xA6, 4, 0xE8, 3, 0, 0, 0xA7, 1, 96, 0xA9, 2, 0x2C, 1);
        assertEquals(2, calls.size());
        SportControlDataInfo info = (SportControlDataInfo) arg(0, 0);
        assertSame("both listeners get channel 3", info, arg(1, 0));
        // The sport type comes from A1's two-byte value 3 and the op code from A2.
        assertEquals(ESportType.CYCLING, info.getSportType());
        assertEquals(1, info.getCon());
        assertEquals(5, info.getOpCode());
        // From A5 in frame 1: 0x2710 = 10000.
        assertEquals(10000, info.getSportDuration());
        assertEquals(1000, info.getDistance());
        assertEquals(96, info.getHeartRate());
        assertEquals(300, info.getPace());
        sport.readSportData(client, mac, resp, ESportType.RUNNING);
        assertArrayEquals(Watch.frame(0xDA, 2, 1, 0, 2), last());
        sport.readSportState(client, mac, resp);
        // Reading the state writes a frame built from the command byte alone.
        assertArrayEquals(Watch.frame(0xDA), last());
    }

    /**
     * Progress reports, a result carried in the final progress frame, a failure code and the stop
     * ack.
     */
    @Test
    public void miniCheckupProgressResultAndFailure() {
        connect("AA:BB:CC:05:03:01");
        MiniCheckupHandler mini = MiniCheckupHandler.Companion.getInstance();
        mini.setMiniCheckupListener(listener(IMiniCheckupOptListener.class));
        mini.startMiniCheckup(client, mac, resp);
        // Compared with bytes(), not Watch.frame, so the start command must be exactly these three
        // bytes rather than a padded frame.
        assertArrayEquals(bytes(0x93, 9, 1), last());
        // Progress 40 sits in byte 4.
        reply(0x93, 9, 1, 0, 40);
        // The same frame carries progress 100 and the result: after two zero bytes come hr, dbp,
        // sbp, hrv and stress, then osa 0x09C4 = 2500 and tp 0x016D = 365, shown as 25.0 and 36.5,
        // then ax, ra and rv.
        reply(0x93, 9, 2, 1, 100, 0, 0, 75, 80, 120, 50, 30, 0xC4, 0x09, 0x6D, 0x01, 1, 2, 3);
        assertEquals("onMiniCheckupTestProgress 40\nonMiniCheckupTestProgress 100\n"
                + "onMiniCheckupSuccess MiniCheckupResultData(hr=75, dbp=80, sbp=120, hrv=50, stress=30, osa=25.0, tp=36.5, ax=1, ra=2, rv=3)", take());
        // Code 2 in byte 3 reports a test that ended without a result.
        reply(0x93, 9, 2, 2);
        assertEquals("onMiniCheckupTestFailed TEST_COMPLETE_NO_RESULT", take());
        mini.stopMiniCheckup(client, mac, resp);
        // Stop is written as three raw bytes as well.
        assertArrayEquals(bytes(0x93, 9, 2), last());
        // Code 0 followed by 0 acknowledges the stop.
        reply(0x93, 9, 2, 0, 0);
        assertEquals("onMiniCheckupStopSuccess", take());
    }

    /**
     * One diagnosis from start to result: the info report, a state report, ECG and filter samples,
     * five result packets and the end report, whose result draws on all of them.
     */
    @Test
    public void diagnosisStartStateAdcResultAndStop() {
        connect("AA:BB:CC:05:04:01");
        TcmDiagnosisHandler tcm = VPOperateManager.getInstance().getTcmDiagnosisHandler();
        tcm.startTcmDiagnosis(client, mac, resp, 2, listener(ITcmDiagnosisDetectListener.class));
        assertArrayEquals(Watch.frame(0x93, 8, 1, 2), last());
        // Kind 0 in byte 3 is the info report: angle 30 and frequency 0x00FA = 250, each as two
        // little-endian bytes.
        reply(0x93, 8, 0, 0, 30, 0, 0xFA, 0);
        assertEquals("onTcmDiagnosisDetectInfoChange EcgDetectInfo(angle=30, drawFrequency=250)", take());

        // Kind 1 is a state report: byte 2 gives resp 16, byte 4 the status, byte 6 hrv 45, bytes
        // 14 and 15 the little-endian 0x0102 = 258, byte 16 pwv 85 shown as 8.5, bytes 17 and 18
        // pat 0x012C = 300 shown as 30, and byte 19 the value 7.
        reply(0x93, 8, 16, 1, 0xFC, 2, 45, 0, 0, 0, 0, 0, 0, 0, 2, 1, 85, 0x2C, 1, 7);
        TcmDiagnosisDetectState state = (TcmDiagnosisDetectState) arg(0, 0);
        assertEquals(EDeviceStatus.UNPASS_WEAR, state.getDeviceStatus());
        assertEquals(16, state.getResp());
        assertEquals(45, state.getHrv());
        assertEquals(258, state.getValue14());
        assertEquals(8.5f, state.getPwv(), 0);
        assertEquals(30f, state.getPat(), 0);
        assertEquals(7, state.getValue19());
        // Clears the state report from the log.
        take();

        // ECG samples (0x808080 is skipped), then a filter sample in package 2.
        reply(0x81, 0, 0, 100, 0x3F, 0xFF, 0xFF, 0x80, 0x80, 0x80, 0x1F, 0xFF, 0xFF, 0x20, 0, 0, 0xFA, 1, 0, 2);
        // Only the first slot holds a sample, 5; the four 0x808080 fillers are dropped.
        reply(0x88, 0, 0, 5, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0xFA, 2, 0, 2);
        assertEquals("onEcgADCChange 1 [100, -1, 2097151, -2097152] 1 2\nonEcgADCChange 3 [5] 2 2", take());

        // The 70-byte result by offset: 0 lead-off type, 1 to 8 the diagnosis values, 9 heart
        // rate, 12 and 13 qt time, 20 to 51 the 32 risk values, 54 and 55 qrs amplitude, 60 to 63
        // sdnn, 64 to 67 rmssd, 68 and 69 pat, multi-byte values little-endian.
        byte[] d = new byte[70];
        d[0] = 1;
        for (int i = 1; i <= 8; i++) {
            d[i] = (byte) i;
        }
        d[9] = 72;
        // 0x0190 = 400.
        d[12] = (byte) 0x90;
        d[13] = 1;
        d[20] = 9;
        d[51] = 8;
        // 0x03E8 = 1000.
        d[54] = (byte) 0xE8;
        d[55] = 3;
        // 0x0F4240 = 1000000; byte 63 stays 0.
        d[60] = 0x40;
        d[61] = 0x42;
        d[62] = 0x0F;
        // RMSSD all ones, the watch's mark for no value.
        for (int i = 64; i < 68; i++) {
            d[i] = (byte) 0xFF;
        }
        // 0x01F4 = 500, shown as pat 50.0.
        d[68] = (byte) 0xF4;
        d[69] = 1;
        // Each packet's first six bytes give kind 5, packet number p and total 5; packet p carries
        // d from (p - 1) * 14, so five packets of 14 bytes cover all 70.
        for (int p = 1; p <= 5; p++) {
            byte[] frame = Watch.frame(0x93, 8, 0, 5, p, 5);
            System.arraycopy(d, (p - 1) * 14, frame, 6, 14);
            reply(frame);
        }
        // No callback yet: the result waits for the end report.
        assertEquals("", take());
        // Kind 4 ends the set; with all five packets in, the result is successful and also holds
        // the info report's frequency and the samples of both ADC frames.
        reply(0x93, 8, 0, 4);
        TcmDiagnosis result = (TcmDiagnosis) arg(0, 0);
        assertEquals(true, result.isSuccess());
        assertEquals(1, result.getLeadOffType());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, result.getDiagnosis8());
        assertEquals(72, result.getHeartRate());
        assertEquals(400, result.getQtTime());
        assertEquals(9, result.getRisk32()[0]);
        assertEquals(8, result.getRisk32()[31]);
        assertEquals(1000, result.getQrsAmp());
        assertEquals(1000000, result.getDiseaseSdnn());
        assertEquals(-1, result.getDiseaseRmssd());
        assertEquals(50f, result.getPat(), 0);
        assertEquals(250, result.getFrequency());
        assertArrayEquals(new int[]{100, -1, 2097151, -2097152}, result.getPpgSignals());
        assertArrayEquals(new int[]{5}, result.getFilterSignals());
        assertArrayEquals(new int[]{2}, result.getPowers());

        tcm.stopTcmDiagnosis(client, mac, resp);
        // Stop uses sub 2 where start used sub 1.
        assertArrayEquals(Watch.frame(0x93, 8, 2, 2), last());
    }

    /**
     * Reads the id list, then fetches manual records one at a time, each request sent only after
     * the previous record ends.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void ecgIdsThenRecords() {
        connect("AA:BB:CC:05:05:01");
        // The password reply tells the watch's ECG type; the records' samples are parsed for it.
        watch.ecgType = 3;
        VPOperateManager.getInstance().confirmDevicePwd(code -> { }, null, null, null, null, "0000", true);
        // Lets the password reply be handled before the read starts, so the ECG type is known.
        idle();
        TimeData from = new TimeData();
        from.setYear(2024);
        from.setMonth(5);
        from.setDay(6);
        from.setHour(7);
        from.setMinute(8);
        from.setSecond(9);
        VPOperateManager.getInstance().getEcgReadHandler().readEcgData(client, mac, resp, from, EEcgDataType.MANUALLY,
                listener(IECGReadDataListener.class), false);
        // Sub 2 selects manual records; the start time follows as a two-byte little-endian year,
        // then month, day, hour, minute and second.
        assertArrayEquals(Watch.frame(0x96, 2, 0xE8, 7, 5, 6, 7, 8, 9), last());
        // Byte 2 runs the id transfer: 1 opens it, 2 carries entries from byte 3, 3 closes it.
        reply(0x96, 2, 1);
        // Entries: manual 7, auto 8, manual 300.
        reply(0x96, 2, 2, 1, 7, 0, 2, 8, 0, 1, 0x2C, 1);
        reply(0x96, 2, 3);
        // Only manual ids are fetched, so auto id 8 is skipped; the request names id 7 as two
        // little-endian bytes.
        assertArrayEquals(Watch.frame(0x97, 2, 7, 0, 0), last());

        // Kind 1 is the record header: id 7, then its time as year, month, day, hour, minute and
        // second.
        reply(0x97, 2, 1, 7, 0, 0xE8, 7, 5, 6, 10, 11, 12);
        // Kind 2 carries samples, three big-endian bytes each, giving 1 to 5.
        reply(0x97, 2, 2, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5);
        reply(0x97, 2, 3);
        // Ending record 7 brings the request for the next manual id, 300 as 0x2C and 1.
        assertArrayEquals(Watch.frame(0x97, 2, 0x2C, 1, 0), last());
        // Nothing is reported while records remain.
        assertEquals("", take());
        reply(0x97, 2, 1, 0x2C, 1, 0xE8, 7, 5, 6, 13, 14, 15);
        // Record 300 ends with no samples, and the one finish callback lists both records in the
        // order fetched.
        reply(0x97, 2, 3);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, ((List<EcgDetectResult>) arg(0, 0)).get(0).getEcgData());
        assertEquals("readDataFinish [EcgDetectResult{id=7, time=2024-05-06 10:11:12, samples=5}, "
                + "EcgDetectResult{id=300, time=2024-05-06 13:14:15, samples=0}]", take());
    }

    /**
     * One raw data group: start, a head packet, two data packets, then the group callback, the
     * completion callback and a continue command.
     */
    @Test
    public void ppgRawDataReadToComplete() {
        connect("AA:BB:CC:05:06:01");
        PpgRawDataReader ppg = PpgRawDataReader.Companion.getInstance();
        ppg.startRawDataRead(new TimeData(1700000000L), PPGTestMode.MANUAL, client, mac, resp,
                listener(IPPGRawDataReadListener.class));
        // Raw bytes again: sub 2, then 1, then the timestamp as four big-endian bytes, 0x6553F100
        // = 1700000000.
        assertArrayEquals(bytes(0xEB, 2, 1, 0x00, 0xF1, 0x53, 0x65), last());
        reply(0xEB, 2, 0, 1);
        // The start reply's last byte, 1, is what onPPGReadStart reports.
        assertEquals("onPPGReadStart 1", take());
        // Head of group 0 (two packets): timestamp, crc 0x1234, 26 bytes.
        reply(0xEB, 2, 1, 0, 0, 2, 0, 0, 0x00, 0xF1, 0x53, 0x65, 0x34, 0x12, 26, 0);
        // Data packet 1: A0 holds 4, the data length, A1 the 4 green bytes, and A2 announces 4
        // bytes that only arrive in packet 2.
        reply(0xEB, 2, 1, 1, 0, 2, 0, 0xA0, 4, 0, 0xA1, 4, 0, 0x11, 0x12, 0x13, 0x14, 0xA2, 4, 0);
        // Marks the write count so the check below shows that the group's last packet brings
        // exactly one write.
        int before = sentCount();
        // Packet 2 holds the four bytes A2 announced and completes the group.
        reply(0xEB, 2, 1, 2, 0, 2, 0, 0x21, 0x22, 0x23, 0x24);
        assertEquals(2, calls.size());
        PPGRawData group = (PPGRawData) arg(0, 2);
        assertEquals("onPPGRawDataRead 1 1 " + group, calls.get(0));
        // crc 4660 is the head's 0x1234, and count 26 comes from its last two bytes.
        assertEquals("PPGRawData{index=1, mode=MANUAL, timestamp=1700000000, crc=4660, count=26, seconds=1}", group.toString());
        assertEquals(4, group.getPpgSecondDataList().get(0).getDataLength());
        assertArrayEquals(bytes(0x11, 0x12, 0x13, 0x14), group.getPpgSecondDataList().get(0).getGreenData());
        assertArrayEquals(bytes(0x21, 0x22, 0x23, 0x24), group.getPpgSecondDataList().get(0).getAccData());
        assertEquals(List.of(group), ((PPGReadData) arg(1, 0)).getPpgRawDataList());
        assertEquals("onPPGRawDataReadComplete", calls.get(1).split(" ")[0]);
        assertEquals(before + 1, sentCount());
        assertArrayEquals("continue", bytes(0xEB, 2, 4, 1), last());
    }

    @Test
    public void ppgSwitchStatusAndRealTimeTransfer() throws Exception {
        connect("AA:BB:CC:05:06:02");
        // As at the app's start: the watch asks before any call, and the answer takes its link.
        Constructor<PpgRawDataReader> make = PpgRawDataReader.class.getDeclaredConstructor();
        make.setAccessible(true);
        PpgRawDataReader fresh = make.newInstance();
        // The watch asks for real-time transfer before the app has called anything.
        fresh.handler(Watch.frame(0xEB, 3, 1, 2));
        // false is written as 0 in the last byte; true gives 1 below.
        fresh.sendRealTimeUploadResult(false);
        assertArrayEquals(bytes(0xEB, 3, 1, 0), last());

        PpgRawDataReader ppg = PpgRawDataReader.Companion.getInstance();
        ppg.setSwitchListener(listener(IPPGSwitchOperaterListener.class));
        ppg.setRealTimeListener(listener(IPPGRealTimeTransferOptListener.class));
        ppg.setSwitchStatus(PPGSwitchStatus.OPEN, client, mac, resp);
        assertArrayEquals(bytes(0xEB, 1, 2, 1), last());
        reply(0xEB, 1, 2, 1);
        ppg.readSwitchStatus(client, mac, resp);
        assertArrayEquals(bytes(0xEB, 1, 1, 0), last());
        // Byte 2 names the action, 1 read, 2 set, 3 watch report, and byte 3 the status, 1 open
        // and 2 close.
        reply(0xEB, 1, 1, 2);
        // The watch's own report needs no call and reaches the same listener.
        reply(0xEB, 1, 3, 1);
        assertEquals("onPPGSwitchStatusSetting OPEN\nonPPGSwitchStatusRead CLOSE\nonPPGSwitchStatusReport OPEN", take());

        ppg.requestRealTimeTransfer(true, client, mac, resp);
        assertArrayEquals(bytes(0xEB, 3, 2, 2), last());
        reply(0xEB, 3, 2, 1);
        // Byte 2 tells an answer to the app's request (2) apart from the watch's own request (1).
        reply(0xEB, 3, 1, 2);
        assertEquals("onAppRequestPPGRealTimeTransfer true\nonDeviceRequestPPGRealTimeTransfer true", take());
        ppg.sendRealTimeUploadResult(true);
        assertArrayEquals(bytes(0xEB, 3, 1, 1), last());
    }

    /**
     * Opening classic Bluetooth until the watch reports connected, then a later connect whose open
     * command times out twice.
     */
    @Test
    public void classicBtOpenConnectedThenTimeoutAfterRetry() {
        connect("AA:BB:CC:05:07:01");
        VPOperateManager vp = VPOperateManager.getInstance();
        vp.confirmDevicePwd(code -> { }, null, null, null, null, "0000", true);
        // Lets the password reply be handled before the Bluetooth commands.
        idle();
        BluetoothConnector bt = vp.getBluetoothConnector();
        vp.registerBTInfoListener(listener(IDeviceBTInfoListener.class));
        IDeviceBTConnectionListener connection = listener(IDeviceBTConnectionListener.class);
        vp.registerBTConnectionListener(connection);
        bt.openBT(false, true, client, mac, resp);
        assertArrayEquals(Watch.frame(0xBD, 1, 2, 1, 1), last());
        // Set, broadcasting, open without auto-connect, audio on, pairing valid: the app connects.
        reply(0xBD, 1, 1, 1, 2, 1, 1, 0);
        // The connected report also brings onDeviceBTConnected; the checks pick the first line and
        // the last two rather than the whole log.
        reply(0xBD, 3, 1, 2, 2, 1, 1, 0);
        assertEquals("onDeviceBTInfoSettingSuccess BTInfo(status=BROADCASTING, isBtOpen=true, isAutoConnect=false, isAudioOpen=true, isPairInfoValid=true)",
                calls.get(0));
        assertEquals("onDeviceBTInfoReport BTInfo(status=CONNECTED, isBtOpen=true, isAutoConnect=false, isAudioOpen=true, isPairInfoValid=true)\n"
                + "onDeviceBTConnected", String.join("\n", calls.subList(calls.size() - 2, calls.size())));
        calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("no timeout once connected", "", take());

        // A later connect: the first timeout resends the open command, the retry's timeout reports.
        vp.connectBT(mac, connection);
        // The first timeout writes the open command again instead of reporting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertArrayEquals(Watch.frame(0xBD, 1, 2, 1, 1), last());
        // A setting ack during the retry reaches the info listener but does not cancel the retry's
        // timeout.
        reply(0xBD, 1, 1, 1, 2, 1, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("onDeviceBTConnecting\nonDeviceBTInfoSettingSuccess BTInfo(status=BROADCASTING, isBtOpen=true, isAutoConnect=false, isAudioOpen=true, isPairInfoValid=true)\n"
                + "onDeviceBTConnecting\nonDeviceBTConnectTimeout", take());
    }
}

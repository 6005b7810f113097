/*
 * Checks the edges of the same jobs with the same harness: replies whose status byte means
 * failure, frames cut shorter than 20 bytes by bytes(), tags and enum values the parser does not
 * know, and replies that arrive unasked or in an unexpected order. Many replies come with no call
 * before them, so the tests also show which frames each handler acts on by itself. A run of
 * replies is usually followed by a single take(), so the expected string lists only the frames
 * that produced a callback, in arrival order, and any frame absent from it was ignored.
 */
package app.ppg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.IMiniCheckupOptListener;
import com.veepoo.protocol.listener.data.IDeviceBTConnectionListener;
import com.veepoo.protocol.listener.data.IDeviceBTInfoListener;
import com.veepoo.protocol.listener.data.IDeviceSportReportListener;
import com.veepoo.protocol.listener.data.IECGReadDataListener;
import com.veepoo.protocol.listener.data.INewECGDataReportListener;
import com.veepoo.protocol.listener.data.IPPGRawDataReadListener;
import com.veepoo.protocol.listener.data.IPPGSwitchOperaterListener;
import com.veepoo.protocol.listener.data.ISportControlOptListener;
import com.veepoo.protocol.listener.data.ITcmDiagnosisDetectListener;
import com.veepoo.protocol.listener.data.IWorldClockOptListener;
import com.veepoo.protocol.model.datas.EcgDetectResult;
import com.veepoo.protocol.model.datas.SportControlDataInfo;
import com.veepoo.protocol.model.datas.TcmDiagnosis;
import com.veepoo.protocol.model.datas.TcmDiagnosisDetectState;
import com.veepoo.protocol.model.datas.TimeData;
import com.veepoo.protocol.model.datas.WorldClock;
import com.veepoo.protocol.model.enums.EEcgDataType;
import com.veepoo.protocol.model.enums.ESportType;
import com.veepoo.protocol.model.enums.PPGTestMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.Watch;

/** The rules the protocol jobs rest on: short frames, failure codes, unknown values, odd orders. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest extends WatchLink {

    /**
     * Failure and edge replies for every world clock command, sent with no call before them.
     */
    @Test
    public void worldClockFailureCodesDeviceDeleteAndEmptyRead() {
        connect("AA:BB:CC:05:11:01");
        WorldClockManager.Companion.getInstance().setListener(listener(IWorldClockOptListener.class));
        // Ten replies give five failure lines, one for each command 1 to 5 in order, so only one
        // reply of each pair reports.
        for (int command = 1; command <= 5; command++) {
            reply(0xBE, command, 0);
            reply(0xBE, command, 2, 1, 0);
        }
        // Command 6 is unknown and produces no callback.
        reply(0xBE, 6, 1, 1, 0);
        assertEquals("onWorldClockOptFailed ADD\nonWorldClockOptFailed READ\nonWorldClockOptFailed MOVE\n"
                + "onWorldClockOptFailed DELETE\nonWorldClockOptFailed DELETE_BY_DEVICE", take());
        // The id is little-endian: 9 + 1 × 256 = 265.
        reply(0xBE, 5, 1, 9, 1);
        // A read whose packet counts are 0 and 0 succeeds with an empty list.
        reply(0xBE, 2, 1, 0, 0);
        assertEquals("onWorldClockOptSuccess DELETE_BY_DEVICE 265\nonWorldClockReadSuccess [] 0", take());
    }

    /**
     * A move by raw indices outside the list still goes out and is reported, but leaves the local
     * list as it was.
     */
    @Test
    public void worldClockMoveOutOfRangeStillSentAndReported() {
        connect("AA:BB:CC:05:11:02");
        WorldClockManager clocks = WorldClockManager.Companion.getInstance();
        clocks.setListener(listener(IWorldClockOptListener.class));
        // One packet of one record: length 15 = 2 + 13, A1 id 1, A2 offset 0.
        reply(0xBE, 2, 1, 1, 1, 15, 0, 0xA0, 10, 0, 0xA1, 1, 1, 0xA2, 1, 0, 0xA3, 2, 'A', 'B');
        WorldClock ab = new WorldClock(1, 0, "AB");
        assertEquals("onWorldClockReadSuccess [" + ab + "] 0", take());
        // Index 5 does not exist in a one-clock list, yet the frame is written with it.
        clocks.moveWorldClock(5, 0, client, mac, resp);
        assertArrayEquals(Watch.frame(0xBE, 3, 5, 0), last());
        reply(0xBE, 3, 1, 1, 0);
        assertEquals("onWorldClockOptSuccess MOVE 1", take());
        // ab is still at index 0, so the out-of-range move changed nothing locally.
        clocks.moveWorldClock(ab, ab, client, mac, resp);
        assertArrayEquals("list unchanged", Watch.frame(0xBE, 3, 0, 0), last());
    }

    @Test
    public void sportFailShortFramesTruncatedFieldAndOverflow() {
        connect("AA:BB:CC:05:12:01");
        SportControlHandler sport = SportControlHandler.Companion.getInstance();
        sport.setSportControlListener(listener(ISportControlOptListener.class));
        sport.setSportReportListener(listener(IDeviceSportReportListener.class));
        // Status 0 fails the control command; the three shorter frames after it produce nothing,
        // leaving one callback.
        reply(0xDA, 1, 0);
        reply(bytes(0xDA, 1));
        reply(bytes(0xDA, 3, 0));
        reply(bytes(0xDA, 3, 0, 1, 0xA0, 1));
        assertEquals("onSportControlOptFail", take());
        // Channel 2, one frame: unknown sport type 9, unknown tag 0xEE, then duration cut short.
        reply(bytes(0xDA, 2, 0, 1, 0xA0, 1, 1, 0xA1, 2, 9, 0, 0xEE, 0xA3, 1, 2, 0xA5, 4, 0x10));
        assertEquals("control listener only", 1, calls.size());
        SportControlDataInfo info = (SportControlDataInfo) arg(0, 0);
        assertEquals(ESportType.UNKNOWN, info.getSportType());
        assertEquals(2, info.getRunState());
        assertEquals(0, info.getSportDuration());
        take();
        // The count from A0 was 1, so a second frame for channel 2 is dropped.
        reply(0xDA, 2, 0, 2, 0xA7, 1, 80);
        assertEquals("beyond the count", "", take());
    }

    @Test
    public void miniCheckupErrorCodesAndIgnoredFrames() {
        connect("AA:BB:CC:05:13:01");
        MiniCheckupHandler.Companion.getInstance().setMiniCheckupListener(listener(IMiniCheckupOptListener.class));
        // Only four of these ten frames report: codes 3 and 4 give DEVICE_BUSY and LOW_POWER under
        // both 1 and 2 in byte 2, while the 4-byte frame, code 5, the stop ack ending in 1,
        // progress 99, the result cut before rv and sub 3 are all ignored.
        reply(bytes(0x93, 9, 1, 0));
        reply(0x93, 9, 1, 3);
        reply(0x93, 9, 1, 4);
        reply(0x93, 9, 1, 5);
        reply(0x93, 9, 2, 3);
        reply(0x93, 9, 2, 4);
        reply(0x93, 9, 2, 0, 1);
        reply(0x93, 9, 2, 1, 99);
        reply(bytes(0x93, 9, 2, 1, 100, 0, 0, 75, 80, 120, 50, 30, 0xC4, 0x09, 0x6D, 0x01, 1, 2));
        reply(0x93, 9, 3, 0, 0);
        assertEquals("onMiniCheckupTestFailed DEVICE_BUSY\nonMiniCheckupTestFailed LOW_POWER\n"
                + "onMiniCheckupTestFailed DEVICE_BUSY\nonMiniCheckupTestFailed LOW_POWER", take());
    }

    @Test
    public void diagnosisStartClearsSignalsIncompleteSetEndsUnsuccessful() {
        connect("AA:BB:CC:05:14:01");
        TcmDiagnosisHandler tcm = VPOperateManager.getInstance().getTcmDiagnosisHandler();
        tcm.startTcmDiagnosis(client, mac, resp, 1, listener(ITcmDiagnosisDetectListener.class));
        // A full 0x82 frame reports its five samples; the same frame one byte short after it adds
        // nothing.
        reply(0x82, 0, 0, 7, 0, 0, 8, 0, 0, 9, 0, 0, 10, 0, 0, 11, 0xFA, 1, 0, 1);
        reply(bytes(0x82, 0, 0, 7, 0, 0, 8, 0, 0, 9, 0, 0, 10, 0, 0, 11, 0xFA, 1, 0));
        assertEquals("onEcgADCChange 2 [7, 8, 9, 10, 11] 1 1", take());
        // Starting again clears the samples collected so far.
        tcm.startTcmDiagnosis(client, mac, resp, 1, listener(ITcmDiagnosisDetectListener.class));
        // Status bytes 0x02 and 0xFD both map to CHARGING, 0xEF to CHARG_LOW and 0x42 to BUSY.
        for (int status : new int[]{0x02, 0xFD, 0xEF, 0x42}) {
            reply(0x93, 8, 0, 1, status);
        }
        // Three packets of total 3 bring 42 result bytes, and kind 3 then ends the set
        // unsuccessful with heart rate 0.
        for (int p = 1; p <= 3; p++) {
            reply(0x93, 8, 0, 5, p, 3, 72, 72, 72);
        }
        reply(0x93, 8, 0, 3);
        String states = "";
        for (int i = 0; i < 4; i++) {
            states += ((TcmDiagnosisDetectState) arg(i, 0)).getDeviceStatus() + " ";
        }
        assertEquals("CHARGING CHARGING CHARG_LOW BUSY ", states);
        TcmDiagnosis result = (TcmDiagnosis) arg(4, 0);
        assertEquals(false, result.isSuccess());
        assertEquals(0, result.getHeartRate());
        assertArrayEquals("cleared by the second start", new int[0], result.getPpgSignals());
    }

    @Test
    public void ecgNoIdsAutoReadAllAndNewDataReport() {
        connect("AA:BB:CC:05:15:01");
        EcgReadHandler ecg = VPOperateManager.getInstance().getEcgReadHandler();
        ecg.setEcgReportListener(listener(INewECGDataReportListener.class));
        IECGReadDataListener data = listener(IECGReadDataListener.class);
        ecg.readEcgData(client, mac, resp, new TimeData(), EEcgDataType.MANUALLY, data, false);
        int sent = sentCount();
        // Byte 2 value 4 ends the id transfer with no ids: an empty finish and no record request.
        reply(0x96, 2, 4);
        assertEquals("readDataFinish []", take());
        assertEquals("no record read", sent, sentCount());

        ecg.readEcgData(client, mac, resp, new TimeData(), EEcgDataType.ALL, data, false);
        // ALL reads use sub 1 in byte 1.
        assertEquals(1, last()[1]);
        reply(0x96, 1, 1);
        reply(0x96, 1, 2, 1, 5, 0);
        reply(0x96, 1, 3);
        // 0xA2 in byte 1 is the watch's new-data report, handled apart from the read in progress,
        // which reports nothing yet.
        reply(0x96, 0xA2, 0);
        assertEquals("onNewECGDetectDataReport", take());

        ecg.readEcgData(client, mac, resp, new TimeData(), EEcgDataType.AUTO, data, true);
        reply(0x96, 3, 1);
        reply(0x96, 3, 2, 1, 5, 0, 2, 6, 0);
        reply(0x96, 3, 3);
        // The AUTO read fetches only auto id 6, on channel 3.
        assertArrayEquals(Watch.frame(0x97, 3, 6, 0, 1), last());
        // An end before any header is ignored, as are the channel-2 frames; only the header for id
        // 6 and the channel-3 end make the single record.
        reply(0x97, 3, 3);
        reply(0x97, 2, 1, 5, 0, 0xE8, 7, 1, 1, 0, 0, 0);
        reply(0x97, 3, 1, 6, 0, 0xE8, 7, 1, 2, 0, 0, 0);
        reply(0x97, 2, 3);
        reply(0x97, 3, 3);
        assertEquals(1, calls.size());
        List<?> records = (List<?>) arg(0, 0);
        assertEquals(1, records.size());
        assertEquals(6, ((EcgDetectResult) records.get(0)).getId());
    }

    @Test
    public void ppgShortFramesGroupsBeforeTheLastAndStop() {
        connect("AA:BB:CC:05:16:01");
        PpgRawDataReader ppg = PpgRawDataReader.Companion.getInstance();
        ppg.setSwitchListener(listener(IPPGSwitchOperaterListener.class));
        ppg.startRawDataRead(new TimeData(1700000000L), PPGTestMode.AUTO, client, mac, resp,
                listener(IPPGRawDataReadListener.class));
        // The 3-byte start frame is ignored; the full one starts the read, and its last byte, 2,
        // is reported.
        reply(bytes(0xEB, 2, 0));
        reply(0xEB, 2, 0, 2);
        // The head cut short is ignored; the full head of zeros gives timestamp, crc and count 0.
        reply(bytes(0xEB, 2, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        reply(0xEB, 2, 2, 0, 0, 1, 0, 0);
        int sent = sentCount();
        // Byte 2 value 2 marks a group before the last: completing it fires onPPGRawDataRead
        // without the completion callback, yet the continue command still goes out.
        reply(0xEB, 2, 2, 1, 0, 1, 0);
        assertEquals("continue", sent + 1, sentCount());
        // Unknown kind 7 and unknown sub 9 are ignored, a switch status of 9 reads as UNKNOWN, and
        // kind 5 stops the read.
        reply(0xEB, 2, 7, 0);
        reply(0xEB, 9, 1, 1);
        reply(0xEB, 1, 1, 9);
        reply(0xEB, 2, 5, 0);
        assertEquals("onPPGReadStart 2\nonPPGRawDataRead 1 2 PPGRawData{index=1, mode=AUTO, timestamp=0, crc=0, count=0, seconds=0}\n"
                + "onPPGSwitchStatusRead UNKNOWN\nonPPGRawDataReadStop", take());
    }

    @Test
    public void classicBtShortReplyFailuresReadAndStateReports() {
        connect("AA:BB:CC:05:17:01");
        VPOperateManager vp = VPOperateManager.getInstance();
        vp.setAutoConnectBTBySdk(true);
        vp.confirmDevicePwd(code -> { }, null, null, null, null, "0000", true);
        idle();
        vp.registerBTInfoListener(listener(IDeviceBTInfoListener.class));
        vp.registerBTConnectionListener(listener(IDeviceBTConnectionListener.class));
        // A first report of BT open but disconnected reopens it after 500 ms, with no disconnect.
        reply(0xBD, 3, 1, 0, 2);
        // Half a second of looper time is enough for the reopen write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(Watch.frame(0xBD, 1, 2, 0, 1), last());
        assertEquals("onDeviceBTInfoReport BTInfo(status=DISCONNECTED, isBtOpen=true, isAutoConnect=false, isAudioOpen=false, isPairInfoValid=false)", take());
        reply(0xBD, 3, 1, 2, 1, 0, 0, 0);
        take();
        // Of the two sub-0 frames, one cut to 19 bytes, only one produces the unsupported
        // callback.
        reply(bytes(0xBD, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        reply(0xBD, 0);
        // Status 0 fails the setting, as it fails the read below.
        reply(0xBD, 1, 0);
        vp.getBluetoothConnector().readBTInfo(client, mac, resp);
        assertArrayEquals(Watch.frame(0xBD, 2), last());
        reply(0xBD, 2, 0);
        // A read reply with status 1 succeeds even with every flag 0.
        reply(0xBD, 2, 1, 0, 0);
        // The watch reconnects by itself: no app connect.
        reply(0xBD, 1, 1, 1, 1);
        // Unlike the first report, these later reports that are not connected each bring
        // onDeviceBTDisconnected.
        reply(0xBD, 3, 1, 1, 1);
        reply(0xBD, 3, 1, 0, 1);
        assertEquals("onDeviceBTFunctionNotSupport\nonDeviceBTInfoSettingFailed\nonDeviceBTInfoReadFailed\n"
                + "onDeviceBTInfoReadSuccess BTInfo(status=DISCONNECTED, isBtOpen=false, isAutoConnect=false, isAudioOpen=false, isPairInfoValid=false)\n"
                + "onDeviceBTInfoSettingSuccess BTInfo(status=BROADCASTING, isBtOpen=true, isAutoConnect=true, isAudioOpen=false, isPairInfoValid=false)\n"
                + "onDeviceBTInfoReport BTInfo(status=BROADCASTING, isBtOpen=true, isAutoConnect=true, isAudioOpen=false, isPairInfoValid=false)\n"
                + "onDeviceBTDisconnected\n"
                + "onDeviceBTInfoReport BTInfo(status=DISCONNECTED, isBtOpen=true, isAutoConnect=true, isAudioOpen=false, isPairInfoValid=false)\n"
                + "onDeviceBTDisconnected", take());
    }
}

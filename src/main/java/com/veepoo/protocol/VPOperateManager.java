/*
 * Single entry point that owns the BLE client, the connection state and the listeners for the
 * watch's replies. connectDevice connects and then subscribes to the FF02 notifications with one
 * shared response, whose frames go to handleFrame. Each command method first stores the listener
 * that will get the reply, then builds a 20-byte frame with frame and sends it to the current
 * address through write. handleFrame passes every frame to the raw listener first, then dispatches
 * on the first byte to the matching listener or protocol handler. init must run before any other
 * call, since it creates the client and the handlers.
 */
package com.veepoo.protocol;

import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.veepoo.protocol.listener.base.IABleConnectStatusListener;
import com.veepoo.protocol.listener.base.IBleNotifyResponse;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.base.IConnectResponse;
import com.veepoo.protocol.listener.base.INotifyResponse;
import com.veepoo.protocol.listener.data.IBatteryDataListener;
import com.veepoo.protocol.listener.data.ICustomSettingDataListener;
import com.veepoo.protocol.listener.data.IDeviceBTConnectionListener;
import com.veepoo.protocol.listener.data.IDeviceBTInfoListener;
import com.veepoo.protocol.listener.data.IDeviceControlPhoneModelState;
import com.veepoo.protocol.listener.data.IDeviceFuctionDataListener;
import com.veepoo.protocol.listener.data.IHeartDataListener;
import com.veepoo.protocol.listener.data.IPersonInfoDataListener;
import com.veepoo.protocol.listener.data.IPwdDataListener;
import com.veepoo.protocol.listener.data.ISocialMsgDataListener;
import com.veepoo.protocol.listener.data.ITemptureDetectDataListener;
import com.veepoo.protocol.model.datas.BatteryData;
import com.veepoo.protocol.model.datas.FunctionDeviceSupportData;
import com.veepoo.protocol.model.datas.FunctionSocailMsgData;
import com.veepoo.protocol.model.datas.HeartData;
import com.veepoo.protocol.model.datas.PersonInfoData;
import com.veepoo.protocol.model.datas.PwdData;
import com.veepoo.protocol.model.datas.TemptureDetectData;
import com.veepoo.protocol.model.enums.EFunctionStatus;
import com.veepoo.protocol.model.enums.EOprateStauts;
import com.veepoo.protocol.model.enums.ESex;
import com.veepoo.protocol.model.settings.CustomSettingData;
import com.veepoo.protocol.shareprence.VpSpGetUtil;
import com.veepoo.protocol.util.VpBleByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.ppg.BluetoothConnector;
import app.ppg.EcgReadHandler;
import app.ppg.MiniCheckupHandler;
import app.ppg.PpgRawDataReader;
import app.ppg.SportControlHandler;
import app.ppg.TcmDiagnosisHandler;
import app.ppg.WorldClockManager;

/**
 * The SDK's entry point: connects to the watch, sends the commands of the app and hands every
 * frame that the watch sends to its listeners and, by header, to the protocol handlers. Frames
 * are 20 bytes; the layouts of the commands below are listed in the README.
 */
public class VPOperateManager {
    private static final String TAG = "VPOperateManager";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic the watch notifies on; connectDevice subscribes to it once connected.
     */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /** The application context, kept by init. */
    public static Context mContext;
    /** true once the watch answered the password frame of the current connection. */
    public static volatile boolean isPasswordConfirmBack;
    /** true until the watch's first classic-BT report on the current connection. */
    public static volatile boolean isFirstGetBDReport = true;
    /**
     * Address of the watch that every write and disconnectWatch target; it is set at the start of
     * connectDevice and is null before the first connect.
     */
    private static volatile String currentDeviceAddress;

    private BluetoothClient client;
    /**
     * Read through isAutoConnectBTBySdk; it stays true unless the app turns it off.
     */
    private boolean autoConnectBTBySdk = true;
    /**
     * Made once with the manager; connectDevice and connectBT give it the current address and
     * client.
     */
    private final BluetoothConnector btConnector = new BluetoothConnector();
    private TcmDiagnosisHandler tcmDiagnosisHandler;
    private EcgReadHandler ecgReadHandler;
    /**
     * Receives every frame before dispatch, short ones included.
     */
    private IBleNotifyResponse notifyListener;
    /**
     * Gets the subscription result of the latest connect; each successful connect replaces it.
     */
    private INotifyResponse notifyStateResponse;
    /**
     * Each listener below is stored by the command that asks for its reply, and it stays until the
     * same command replaces it.
     */
    private IPwdDataListener pwdListener;
    private IDeviceFuctionDataListener functionListener;
    private ISocialMsgDataListener socialMsgListener;
    private ICustomSettingDataListener customSettingListener;
    private IPersonInfoDataListener personInfoListener;
    private IBatteryDataListener batteryListener;
    private IHeartDataListener heartListener;
    private ITemptureDetectDataListener temptureListener;
    private IDeviceControlPhoneModelState controlListener;

    private VPOperateManager() {
    }

    private static class Holder {
        /**
         * Created on the first getInstance; class initialization makes it a single instance across
         * threads.
         */
        private static final VPOperateManager INSTANCE = new VPOperateManager();
    }

    public static VPOperateManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context, so the static reference outlives any activity passed in.
        mContext = context.getApplicationContext();
        // A new client is made on every init, but the handlers below are made only on the first.
        client = new BluetoothClient(mContext);
        if (tcmDiagnosisHandler == null) {
            tcmDiagnosisHandler = new TcmDiagnosisHandler();
            ecgReadHandler = new EcgReadHandler();
        }
    }

    public static String getCurrentDeviceAddress() {
        return currentDeviceAddress;
    }

    public void setAutoConnectBTBySdk(boolean autoConnectBTBySdk) {
        this.autoConnectBTBySdk = autoConnectBTBySdk;
    }

    public boolean isAutoConnectBTBySdk() {
        return autoConnectBTBySdk;
    }

    public TcmDiagnosisHandler getTcmDiagnosisHandler() {
        return tcmDiagnosisHandler;
    }

    public EcgReadHandler getEcgReadHandler() {
        return ecgReadHandler;
    }

    public BluetoothConnector getBluetoothConnector() {
        return btConnector;
    }

    /** The client of the watch's link, for replies to requests that the watch starts. */
    public BluetoothClient getClient() {
        return client;
    }

    /**
     * connectResponse gets 0 once connected (or the failure code); notifyResponse then gets 0 once
     * the watch's frames flow, or the failure code.
     */
    public void connectDevice(String mac, String name, IConnectResponse connectResponse, INotifyResponse notifyResponse) {
        Log.d(TAG, "connectDevice " + mac + " " + name);
        // Reset before connecting, so the password and classic-BT state of an earlier link do not
        // carry over.
        currentDeviceAddress = mac;
        isPasswordConfirmBack = false;
        isFirstGetBDReport = true;
        btConnector.setMac(mac);
        btConnector.setBleClient(client);
        client.connect(mac, (code, data) -> {
            // The profile comes from the connect result bundle; a missing bundle gives null.
            BleGattProfile profile = data == null ? null : (BleGattProfile) data.getSerializable(BleConnectWorker.EXTRA_GATT_PROFILE);
            connectResponse.connectState(code, profile, false);
            // On failure both callbacks hear the same code, and no subscription is tried.
            if (code != 0) {
                notifyResponse.notifyState(code);
                return;
            }
            // Stored before subscribing, so that onResponse reports to this connect's caller.
            notifyStateResponse = notifyResponse;
            client.notify(mac, SERVICE_UUID, NOTIFY_UUID, frameResponse);
        });
    }

    /** One response for every connect, so that a link registers it once however often connectDevice runs on it. */
    private final BleNotifyResponse frameResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            handleFrame(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            notifyStateResponse.notifyState(code);
        }
    };

    public void registerConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        client.registerConnectStatusListener(mac, listener);
    }

    public void unregisterConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        client.unregisterConnectStatusListener(mac, listener);
    }

    /** The listener gets every frame that the watch sends. */
    public void listenDeviceCallbackData(IBleNotifyResponse listener) {
        // Only one raw listener is kept: a later call replaces it, and null stops the forwarding.
        notifyListener = listener;
    }

    /**
     * A1 frame: 0xA1, 1, the four password characters, 24-hour flag. The reply sets
     * isPasswordConfirmBack; when the password is right it also brings the function, social-message
     * and custom-setting data.
     */
    public void confirmDevicePwd(IBleWriteResponse response, IPwdDataListener pwdListener, IDeviceFuctionDataListener functionListener,
                                 ISocialMsgDataListener socialMsgListener, ICustomSettingDataListener customSettingListener,
                                 String pwd, boolean is24Hourmodel) {
        this.pwdListener = pwdListener;
        this.functionListener = functionListener;
        this.socialMsgListener = socialMsgListener;
        this.customSettingListener = customSettingListener;
        byte[] frame = frame(0xA1, 1);
        // Encoded as ASCII, where characters outside it become '?'; only the first four bytes are
        // copied, and a shorter password leaves the rest zero, e.g. "12" sends '1', '2', 0, 0.
        byte[] password = pwd.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(password, 0, frame, 2, Math.min(4, password.length));
        frame[6] = (byte) (is24Hourmodel ? 1 : 0);
        write(frame, response);
    }

    public void syncPersonInfo(IBleWriteResponse response, IPersonInfoDataListener listener, PersonInfoData info) {
        personInfoListener = listener;
        // The step aim is split little-endian into bytes 7 and 8, e.g. 8000 sends 0x40 then 0x1F;
        // sex is 0 for MAN and 1 otherwise, and height, weight and age keep only their low byte.
        write(frame(0xA2, 1, info.getSex() == ESex.MAN ? 0 : 1, info.getHeight(), info.getWeight(), info.getAge(),
                info.getStepAim() & 0xFF, info.getStepAim() >> 8), response);
    }

    public void readBattery(IBleWriteResponse response, IBatteryDataListener listener) {
        batteryListener = listener;
        write(frame(0xA3, 1), response);
    }

    public void startDetectHeart(IBleWriteResponse response, IHeartDataListener listener) {
        heartListener = listener;
        write(frame(0xA4, 1), response);
    }

    public void stopDetectHeart(IBleWriteResponse response) {
        write(frame(0xA4, 0), response);
    }

    public void startDetectTempture(IBleWriteResponse response, ITemptureDetectDataListener listener) {
        temptureListener = listener;
        write(frame(0xA5, 1), response);
    }

    /**
     * Stores the listener as well, so the reply to the stop goes to it.
     */
    public void stopDetectTempture(IBleWriteResponse response, ITemptureDetectDataListener listener) {
        temptureListener = listener;
        write(frame(0xA5, 0), response);
    }

    /** The listener gets the commands that the watch sends (0xA6 frames). */
    public void settingDeviceControlPhone(IDeviceControlPhoneModelState listener) {
        controlListener = listener;
    }

    /** Drops the BLE link to the current watch. */
    public void disconnectWatch(IBleWriteResponse response) {
        client.disconnect(currentDeviceAddress);
        // Reports 0 at once, without waiting for the link to go down.
        response.onResponse(0);
    }

    public void registerBTInfoListener(IDeviceBTInfoListener listener) {
        btConnector.setInfoListener(listener);
    }

    public void registerBTConnectionListener(IDeviceBTConnectionListener listener) {
        btConnector.setConnectionListener(listener);
    }

    /**
     * Points the connector at the given address and the current client before asking it to
     * connect, so this works without connectDevice.
     */
    public void connectBT(String mac, IDeviceBTConnectionListener listener) {
        btConnector.setMac(mac);
        btConnector.setBleClient(client);
        btConnector.setConnectionListener(listener);
        btConnector.connectBt("connectBT");
    }

    public void disconnectBT(String mac, IDeviceBTConnectionListener listener) {
        btConnector.setConnectionListener(listener);
        // Sends the classic-BT off state and keeps the current audio setting; no write response is
        // passed.
        btConnector.sendBtStatus(false, btConnector.isAudioOpen(), client, mac, null);
    }

    private void write(byte[] frame, IBleWriteResponse response) {
        // Always targets currentDeviceAddress, so commands need an earlier connectDevice.
        client.write(currentDeviceAddress, SERVICE_UUID, WRITE_UUID, frame, response);
    }

    private static byte[] frame(int... bytes) {
        // Unset bytes stay 0 and each int keeps only its low 8 bits; more than 20 values would
        // overflow the array.
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    private void handleFrame(UUID service, UUID character, byte[] value) {
        if (notifyListener != null) {
            notifyListener.onNotify(service, character, value);
        }
        // Frames shorter than two bytes reach only the raw listener.
        if (value == null || value.length < 2) {
            return;
        }
        // Masked so the header compares as 0 to 255; the raw byte 0xA1 is -95 and would match no
        // case.
        switch (value[0] & 0xFF) {
            case 0xA1:
                onPwdReply(value);
                break;
            case 0xA2:
                if (personInfoListener != null) {
                    // Byte 2 equal to 1 means success; any other value is reported as a failure.
                    personInfoListener.OnPersoninfoDataChange(value[2] == 1 ? EOprateStauts.OPRATE_SUCCESS : EOprateStauts.OPRATE_FAIL);
                }
                break;
            case 0xA3:
                if (batteryListener != null) {
                    batteryListener.onDataChange(new BatteryData(value[3]));
                }
                break;
            case 0xA4:
                if (heartListener != null) {
                    // Byte 2 is passed as a signed byte, while byte 3 is masked to 0 to 255.
                    heartListener.onDataChange(new HeartData(value[2], value[3] & 0xFF));
                }
                break;
            case 0xA5:
                if (temptureListener != null) {
                    temptureListener.onDataChange(new TemptureDetectData(value[2] == 1 ? EOprateStauts.OPRATE_SUCCESS : EOprateStauts.OPRATE_FAIL,
                            value[3], value[4], VpBleByteUtil.twoByteToUnsignedInt(value[6], value[5]) / 10f, VpBleByteUtil.twoByteToUnsignedInt(value[8], value[7]) / 10f));
                }
                break;
            case 0xA6:
                onDeviceControl(value);
                break;
            case 0xBD:
                btConnector.handler(value);
                break;
            case 0xBE:
                WorldClockManager.Companion.getInstance().handler(value);
                break;
            case 0xDA:
                SportControlHandler.Companion.getInstance().handler(value);
                break;
            case 0x93:
                // 0x93 frames share one header, so byte 1 picks the handler: 9 for the mini
                // check-up, 8 for the diagnosis, and any other value is dropped.
                if (value[1] == 9) {
                    MiniCheckupHandler.Companion.getInstance().handler(value);
                } else if (value[1] == 8) {
                    tcmDiagnosisHandler.handleData(value);
                }
                break;
            case 0x81:
            case 0x82:
            case 0x88:
                // The ADC frames of these three headers all go to the diagnosis handler.
                tcmDiagnosisHandler.handleAdcData(value);
                break;
            case 0x96:
            case 0x97:
                // Both ECG headers go to the one handler created in init.
                ecgReadHandler.handler(value);
                break;
            case 0xEB:
                PpgRawDataReader.Companion.getInstance().handler(value);
                break;
            default:
                break;
        }
    }

    /**
     * Reply: 0xA1, 1, status (1 right), device number (2, little-endian), version major, minor,
     * test version, watch days, weather style, contact count, message count, function flags
     * (bit 0 new sport calculation, bit 1 precise sleep), social-message flags, 24-hour flag,
     * ECG type.
     */
    private void onPwdReply(byte[] v) {
        // Set for any reply, right password or not, so it means only that the watch answered.
        isPasswordConfirmBack = true;
        boolean right = v[2] == 1;
        if (pwdListener != null) {
            pwdListener.onPwdDataChange(new PwdData(right ? EOprateStauts.OPRATE_SUCCESS : EOprateStauts.OPRATE_FAIL,
                    VpBleByteUtil.twoByteToUnsignedInt(v[4], v[3]), v[5] + "." + v[6], String.valueOf(v[7])));
        }
        // A wrong password stops here, so the ECG type and the support data are only taken from a
        // confirmed reply.
        if (!right) {
            return;
        }
        // Stored under KEY_ECG_TYPE in the SDK's shared preferences, where it outlives this
        // connection.
        mContext.getSharedPreferences(VpSpGetUtil.SP_NAME, Context.MODE_PRIVATE).edit().putInt(VpSpGetUtil.KEY_ECG_TYPE, v[15]).apply();
        if (functionListener != null) {
            // Bits 0 and 1 of byte 12 map to the two function flags, e.g. 3 marks both supported
            // and 2 only the second.
            functionListener.onFunctionSupportDataChange(new FunctionDeviceSupportData(
                    (v[12] & 1) != 0 ? EFunctionStatus.SUPPORT : EFunctionStatus.UNSUPPORT,
                    (v[12] & 2) != 0 ? EFunctionStatus.SUPPORT : EFunctionStatus.UNSUPPORT,
                    v[8], v[9], v[10], v[11]));
        }
        if (socialMsgListener != null) {
            // Masked so that flags with bit 7 set stay positive.
            socialMsgListener.onSocialMsgSupportDataChange(new FunctionSocailMsgData(v[13] & 0xFF));
        }
        if (customSettingListener != null) {
            // Only byte 14 equal to 1 counts as the 24-hour setting.
            customSettingListener.OnSettingDataChange(new CustomSettingData(v[14] == 1));
        }
    }

    /** 0xA6 frames: byte 1 is the command, byte 2 the knock action. */
    private void onDeviceControl(byte[] v) {
        // Read once into a local, so a concurrent change of controlListener cannot turn it null
        // between the check and the call.
        IDeviceControlPhoneModelState l = controlListener;
        if (l == null) {
            return;
        }
        // Byte 1 picks the action; only the knock action passes byte 2 on, and unknown codes are
        // ignored.
        switch (v[1]) {
            case 1: l.inPttModel(); break;
            case 2: l.outPttModel(); break;
            case 3: l.rejectPhone(); break;
            case 4: l.cliencePhone(); break;
            case 5: l.appAnswerCall(); break;
            case 6: l.knocknotify(v[2]); break;
            case 7: l.sos(); break;
            case 8: l.nextMusic(); break;
            case 9: l.previousMusic(); break;
            case 10: l.pauseAndPlayMusic(); break;
            case 11: l.pauseMusic(); break;
            case 12: l.playMusic(); break;
            case 13: l.voiceUp(); break;
            case 14: l.voiceDown(); break;
            case 15: l.oprateMusicSuccess(); break;
            case 16: l.oprateMusicFail(); break;
            default: break;
        }
    }
}

/*
 * Stand-in for the health watch (a device). A run adds watches by address and sets their readings;
 * a watch records every frame written to it, answers the library's own commands from its readings
 * (frame layouts in the README), sends any frame it is given and can drop the link. The BLE
 * library stand-in (BleConnectWorker) carries the frames.
 */
package standin;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.jieli.JLConstants;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.veepoo.protocol.VPOperateManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Watch {
    public static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    private static final Map<String, Watch> WATCHES = new ConcurrentHashMap<>();

    public final String address;
    public volatile String name;
    public volatile String password = "0000";
    /** 0 to 4. */
    public volatile int batteryLevel = 4;
    /** null when the sensor gets no reading. */
    public volatile Integer heartRate = 72;
    /** °C; null when the sensor gets no reading. */
    public volatile Float temperature = 36.5f;
    public volatile int ecgType = 1;
    public volatile boolean offersJlService;
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private Watch(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static Watch add(String address, String name) {
        Watch watch = new Watch(address, name);
        WATCHES.put(address, watch);
        return watch;
    }

    public static Watch get(String address) {
        return WATCHES.get(address);
    }

    /** Every frame written to the watch, oldest first. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** Sends a frame to the phone on the notify characteristic. */
    public void send(byte[] frame) {
        BleConnectWorker worker = BleConnectWorker.find(address);
        if (worker != null) {
            worker.onCharacteristicChanged(VPOperateManager.NOTIFY_UUID, frame);
        }
    }

    public void drop() {
        BleConnectWorker worker = BleConnectWorker.find(address);
        if (worker != null) {
            worker.disconnect();
        }
    }

    public BleGattProfile profile() {
        List<UUID> services = new ArrayList<>(Arrays.asList(GAP_SERVICE, VPOperateManager.SERVICE_UUID));
        if (offersJlService) {
            services.add(JLConstants.JL_UUID_SERVICE);
        }
        return new BleGattProfile(services);
    }

    public byte[] onRead(UUID character) {
        return DEVICE_NAME.equals(character) ? name.getBytes(StandardCharsets.UTF_8) : null;
    }

    public void onWrite(UUID character, byte[] frame) {
        received.add(frame.clone());
        if (VPOperateManager.WRITE_UUID.equals(character) && frame.length > 1) {
            answer(frame);
        }
    }

    private void answer(byte[] f) {
        int start = f[1];
        switch (f[0] & 0xFF) {
            case 0xA1: {
                String given = new String(f, 2, 4, StandardCharsets.US_ASCII);
                boolean ok = given.equals(password);
                send(frame(0xA1, 1, ok ? 1 : 0, 1, 0, 1, 0, 0, 3, 0, 0, 4, 0, 0, f[6], ecgType));
                break;
            }
            case 0xA2:
                send(frame(0xA2, 1, 1));
                break;
            case 0xA3:
                send(frame(0xA3, 1, 1, batteryLevel));
                break;
            case 0xA4:
                if (start == 1 && heartRate != null) {
                    send(frame(0xA4, 1, 0, heartRate));
                }
                break;
            case 0xA5:
                if (start == 1 && temperature != null) {
                    int tenths = Math.round(temperature * 10);
                    send(frame(0xA5, 1, 1, 100, 0, tenths & 0xFF, tenths >> 8, tenths & 0xFF, tenths >> 8));
                }
                break;
            default:
                break;
        }
    }

    /** A 20-byte frame starting with the given bytes. */
    public static byte[] frame(int... bytes) {
        byte[] frame = new byte[Math.max(20, bytes.length)];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }
}

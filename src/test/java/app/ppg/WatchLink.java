/*
 * Lets each test drive a watch by hand. connect() registers a Watch and connects the operate
 * manager to it, and reply() feeds a frame in and drains the main looper, so handlers have run
 * before the next line. sent(), last() and sentCount() read back the frames written to the watch,
 * while listener() proxies log each call as text to calls and its arguments to args.
 */
package app.ppg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.veepoo.protocol.VPOperateManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Watch;

/**
 * Base of the protocol job tests: connects a watch stand-in, lets it reply and records every call
 * that a listener made by {@link #listener}, as "method arg arg".
 */
abstract class WatchLink {
    /**
     * calls and args grow in step, but take() clears only calls, so arg() counts from the end of
     * args.
     */
    final List<String> calls = new ArrayList<>();
    final List<Object[]> args = new ArrayList<>();
    final BleWriteResponse resp = code -> { };
    BluetoothClient client;
    Watch watch;
    String mac;

    void connect(String address) {
        mac = address;
        watch = Watch.add(mac, "W");
        VPOperateManager.getInstance().init(RuntimeEnvironment.getApplication());
        VPOperateManager.getInstance().connectDevice(mac, "W", (code, p, o) -> { }, state -> { });
        idle();
        client = new BluetoothClient(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch sends a 20-byte frame starting with these bytes. */
    void reply(int... bytes) {
        reply(Watch.frame(bytes));
    }

    void reply(byte[] frame) {
        watch.send(frame);
        idle();
    }

    /** The frame written to the watch before the last n ones. */
    byte[] sent(int n) {
        List<byte[]> all = watch.received();
        // n = 0 is the newest write.
        return all.get(all.size() - 1 - n);
    }

    byte[] last() {
        return sent(0);
    }

    int sentCount() {
        return watch.received().size();
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Calls made since the last take, one line each. */
    String take() {
        String out = String.join("\n", calls);
        calls.clear();
        return out;
    }

    Object arg(int call, int index) {
        // With 5 entries in args and 2 calls since the last take, arg(0, i) reads entry 3.
        return args.get(args.size() - calls.size() + call)[index];
    }

    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                // Object methods are answered, not logged: equals by identity, hashCode 0,
                // toString the interface name.
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            }
            StringBuilder line = new StringBuilder(m.getName());
            for (Object o : a == null ? new Object[0] : a) {
                // int arrays print by content, everything else through String.valueOf.
                line.append(' ').append(o instanceof int[] ? Arrays.toString((int[]) o) : String.valueOf(o));
            }
            calls.add(line.toString());
            args.add(a);
            return null;
        });
    }
}

/*
 * Exercises the Bluetooth library's logging, gatt bookkeeping, queued writes and JL device
 * authentication against simulated Watches under Robolectric. Each test connects through the
 * connect helper, which idles the main looper and insists on result code 0, and then drives the
 * library's singletons directly. Log lines reach their files only after a delay, so checks poll
 * the files through waitFor and log. VPLocalLogger, JLBleDataManager and RcspAuthManager are
 * shared singletons, so setUp stops the logger, empties every log folder and resets
 * authentication, and tearDown stops the logger and the send thread, keeping each test's state its
 * own.
 */
package com.inuker.bluetooth.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.request.BleJLDeviceAuthRequest;
import com.inuker.bluetooth.library.jieli.JLConstants;
import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.inuker.bluetooth.library.jieli.sender.JLBleDataManager;
import com.inuker.bluetooth.library.jieli.sender.OnWriteDataCallback;
import com.inuker.bluetooth.library.log.VPLocalLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class BleLibraryJobsTest {
    /**
     * The FileProvider authority passed to every share call; sharedZip checks that the shared
     * zip's URI carries it.
     */
    private static final String AUTHORITY = "com.velrivia.vpdemo.fileprovider";
    /**
     * An emptied log is expected to hold exactly one line separator, so cleared-file checks
     * compare against this platform value rather than an empty string.
     */
    private static final String NL = System.lineSeparator();

    private Application app;
    private File ext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        // Stopped first so that no monitor started by an earlier test is still appending while its
        // files are deleted.
        VPLocalLogger.stopMonitor();
        // These are the three folders the logger and its share methods read: VpSDK for the
        // per-type logs, logcat for watch logs, and the package-named logcat folder for OTA logs.
        for (String dir : new String[]{"VpSDK", "logcat", app.getPackageName() + "/logcat"}) {
            File[] files = new File(ext, dir).listFiles();
            // listFiles returns null when a folder does not exist yet, as on a first run, so that
            // case becomes an empty loop.
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        // Clears any recorded authentication pass, so connectAuthenticatesJlWatch can begin by
        // asserting that none exists.
        RcspAuthManager.getInstance().init(null);
    }

    @After
    public void tearDown() {
        VPLocalLogger.stopMonitor();
        // The send thread belongs to the JLBleDataManager singleton and would otherwise keep
        // running into the next test.
        JLBleDataManager.getInstance().stopSendDataThread();
    }

    // The connection's write, incoming frame and connect lines land in one file per type.
    @Test
    public void logsPerTypeThenClear() throws Exception {
        // startMonitor both initialises and starts the logger; without it the lines below would be
        // dropped, as logsDroppedBeforeStartAndAfterStop shows.
        VPLocalLogger.startMonitor(app);
        Watch watch = connect("AA:BB:CC:06:00:01", false);
        // A write through the public client to the GAP device-name characteristic must appear in
        // ble_write.txt, while the frame the watch sends back lands in ble_change.txt.
        new BluetoothClient(app).write(watch.address, Watch.GAP_SERVICE, Watch.DEVICE_NAME, Watch.frame(0x01, 0x02), null);
        watch.send(Watch.frame(0xAB, 0xCD));
        waitFor(() -> log("ble_write.txt").contains(":-->01 02 00"));
        waitFor(() -> log("ble_change.txt").contains(":-->AB CD 00"));
        waitFor(() -> log("ble_connect.txt").contains(":-->connected AA:BB:CC:06:00:01"));

        // false empties the write and change logs but keeps the connect log; true then empties the
        // connect log as well.
        VPLocalLogger.clearHBLogger(false);
        assertEquals(NL, log("ble_write.txt"));
        assertEquals(NL, log("ble_change.txt"));
        assertTrue(log("ble_connect.txt").contains("connected"));
        VPLocalLogger.clearHBLogger(true);
        assertEquals(NL, log("ble_connect.txt"));

        // A line whose file cannot be written gives way to the next one.
        File blocked = new File(ext, "VpSDK/ble_change.txt");
        // Replacing the change log with a directory of the same name makes its next write fail.
        blocked.delete();
        blocked.mkdir();
        VPLocalLogger.bleChangeLog("lost");
        // This connect line is logged after the failing one and must still arrive, so one failed
        // write does not stop the logger.
        VPLocalLogger.bleConnectLog("after");
        waitFor(() -> log("ble_connect.txt").contains(":-->after"));
        // Removes the directory so that later tests can recreate the file.
        blocked.delete();
    }

    // The logs that exist are zipped and offered through the app's FileProvider.
    @Test
    public void shareZipsLogsThroughFileProvider() throws Exception {
        // The share methods start a chooser from an activity, which sharedZip reads back through
        // shadowOf.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPLocalLogger.startMonitor(app);
        VPLocalLogger.bleWriteLog("written");
        VPLocalLogger.bleConnectLog("linked");
        // Only the write and connect logs get lines, so only those two files exist when sharing.
        waitFor(() -> log("ble_write.txt").contains("written") && log("ble_connect.txt").contains("linked"));

        VPLocalLogger.getInstance().shareLogFile(activity, AUTHORITY);
        List<String> entries = sharedZip(activity);
        // Entries come in the order write, then connect; the change log has no line and is left
        // out.
        assertEquals(Arrays.asList("ble_write.txt", "ble_connect.txt"), entries.subList(0, 2));
        // sharedZip appends the first entry's text after the names, so a size of 3 means exactly
        // two entries.
        assertEquals(3, entries.size());
        assertTrue(entries.get(2).contains(":-->written"));

        // Both files sit in the JL watch folder, but only the .txt one may be zipped, as the
        // assertion below shows.
        write(new File(ext, "logcat/watch.txt"), "w");
        write(new File(ext, "logcat/watch.log"), "l");
        VPLocalLogger.getInstance().shareJLWatchLog(activity, AUTHORITY);
        assertEquals(Arrays.asList("watch.txt", "w"), sharedZip(activity));

        // OTA logs are read from the logcat folder under the package name, not from the plain
        // logcat folder.
        write(new File(ext, app.getPackageName() + "/logcat/ota.txt"), "o");
        VPLocalLogger.getInstance().shareJLOTALog(activity, AUTHORITY);
        assertEquals(Arrays.asList("ota.txt", "o"), sharedZip(activity));
    }

    // A line is kept only between start and stop.
    @Test
    public void logsDroppedBeforeStartAndAfterStop() throws Exception {
        VPLocalLogger logger = VPLocalLogger.getInstance();
        // This is the manual sequence of init, setOpenWriteLog and start; a line logged between
        // init and start must still be dropped.
        logger.init(app);
        logger.setOpenWriteLog(true);
        VPLocalLogger.bleWriteLog("early");
        logger.start();
        VPLocalLogger.bleWriteLog("kept");
        waitFor(() -> log("ble_write.txt").contains("kept"));
        VPLocalLogger.stopMonitor();
        VPLocalLogger.bleWriteLog("late");

        // Restarting and waiting for a marker shows the writer has handled every earlier line, so
        // the absence checks below do not race a late write.
        VPLocalLogger.startMonitor(app);
        VPLocalLogger.bleWriteLog("marker");
        waitFor(() -> log("ble_write.txt").contains("marker"));
        String log = log("ble_write.txt");
        assertFalse(log, log.contains("early") || log.contains("late"));
    }

    // A connect log of exactly 5 MB grows; once over 5 MB it is deleted before the next line.
    @Test
    public void connectLogOver5MbDeletedBeforeNextLine() throws Exception {
        VPLocalLogger.startMonitor(app);
        File file = new File(ext, "VpSDK/ble_connect.txt");
        file.getParentFile().mkdirs();
        // setLength pads the file to exactly 5,242,880 bytes, the boundary at which the log must
        // still grow rather than be deleted.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(5 * 1024 * 1024);
        }
        VPLocalLogger.bleConnectLog("one");
        // Appending "one" pushes the size just past 5 MB, so the next line triggers deletion.
        waitFor(() -> file.length() > 5 * 1024 * 1024);
        VPLocalLogger.bleConnectLog("two");
        // The old file was deleted and restarted, so it shrinks to the size of the new line alone.
        waitFor(() -> file.length() < 5 * 1024 * 1024);
        waitFor(() -> log("ble_connect.txt").contains("two"));
        assertFalse(log("ble_connect.txt").contains("one"));
    }

    // With no log files (or no .txt in a JL folder) nothing is shared.
    @Test
    public void noLogFilesNoShare() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPLocalLogger.startMonitor(app);
        // setUp emptied every log folder, so there is nothing to zip and no chooser may start.
        VPLocalLogger.getInstance().shareLogFile(activity, AUTHORITY);
        // A .log file alone does not count, because shareJLWatchLog needs a .txt in the folder.
        write(new File(ext, "logcat/watch.log"), "l");
        VPLocalLogger.getInstance().shareJLWatchLog(activity, AUTHORITY);
        VPLocalLogger.getInstance().shareJLOTALog(activity, AUTHORITY);
        // Any of the three share calls would have started a chooser, so one null check covers them
        // all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Each address holds the gatt of its current connection, none once it drops.
    @Test
    public void oneGattPerAddress() {
        Watch a = connect("AA:BB:CC:06:00:02", false);
        Watch b = connect("AA:BB:CC:06:00:03", false);
        ConnectedGattManager manager = ConnectedGattManager.getInstance();
        // The manager hands out the very gatt object that the connection's worker holds.
        BluetoothGatt first = manager.getConnectedGatt(a.address);
        assertSame(BleConnectWorker.find(a.address).getBluetoothGatt(), first);
        assertSame(BleConnectWorker.find(b.address).getBluetoothGatt(), manager.getConnectedGatt(b.address));
        // Two connected watches keep separate gatt objects.
        assertNotEquals(first, manager.getConnectedGatt(b.address));

        a.drop();
        assertNull(manager.getConnectedGatt(a.address));
        // Reconnecting reuses the registered Watch and must register a fresh gatt object rather
        // than bring back the old one.
        connect(a.address, false);
        BluetoothGatt second = manager.getConnectedGatt(a.address);
        assertNotNull(second);
        assertNotEquals(first, second);
        assertSame(BleConnectWorker.find(a.address).getBluetoothGatt(), second);
        // Dropping and reconnecting one address leaves the other address's entry in place.
        assertNotNull(manager.getConnectedGatt(b.address));
        // A null address gives null rather than throwing.
        assertNull(manager.getConnectedGatt(null));
    }

    // Queued writes reach the watch in order, each reported before the next one starts.
    @Test
    public void queuedWritesGoInOrderOneAtATime() throws Exception {
        // true makes the watch offer the JL service, whose characteristics the data manager writes
        // to.
        Watch watch = connect("AA:BB:CC:06:00:04", true);
        JLBleDataManager manager = JLBleDataManager.getInstance();
        // init binds the manager to this connection's worker, so writes go through this
        // connection.
        manager.init(BleConnectWorker.find(watch.address));
        manager.startSendDataThread();
        List<String> results = new CopyOnWriteArrayList<>();
        // Records the frame's first byte, the result, how many frames the watch had received when
        // the callback ran, and the device address.
        OnWriteDataCallback callback = (device, service, characteristic, result, data) ->
                results.add(data[0] + ":" + result + ":" + watch.received().size() + ":" + device.getAddress());
        byte[][] frames = {{1, 1}, {2, 2}, {3, 3}};
        for (byte[] frame : frames) {
            // The three writes are queued back to back, before any of them has been sent.
            manager.writeDataByBleAsync(frame, callback);
        }
        waitFor(() -> results.size() == 3);
        // A received count equal to the frame number, for example 2:true:2, shows that each frame
        // reached the watch before its callback and that the next frame had not yet gone out.
        assertEquals(Arrays.asList("1:true:1:" + watch.address, "2:true:2:" + watch.address, "3:true:3:" + watch.address), results);
        assertArrayEquals(frames, watch.received().toArray(new byte[0][]));
    }

    // A write for another device or with no send thread fails at once; one on a dropped link fails.
    @Test
    public void writesThatCannotGoFail() throws Exception {
        Watch watch = connect("AA:BB:CC:06:00:05", true);
        JLBleDataManager manager = JLBleDataManager.getInstance();
        manager.init(BleConnectWorker.find(watch.address));
        manager.stopSendDataThread();
        List<String> results = new CopyOnWriteArrayList<>();
        // The thread name shows whether the callback ran on the caller's thread or on the send
        // thread.
        OnWriteDataCallback callback = (device, service, characteristic, result, data) ->
                results.add(data[0] + ":" + result + ":" + Thread.currentThread().getName());
        String caller = Thread.currentThread().getName();
        manager.writeDataByBleAsync(new byte[]{1}, callback);
        // With the send thread stopped, the failure is reported synchronously on the calling
        // thread, before writeDataByBleAsync returns.
        assertEquals(Arrays.asList("1:false:" + caller), results);

        manager.startSendDataThread();
        // The overload that takes an explicit device, service and characteristic is private, so
        // reflection is used to aim a write at an address that is not the bound connection's.
        Method forDevice = JLBleDataManager.class.getDeclaredMethod("writeDataByBleAsync",
                BluetoothDevice.class, UUID.class, UUID.class, byte[].class, OnWriteDataCallback.class);
        forDevice.setAccessible(true);
        forDevice.invoke(manager, device("AA:BB:CC:06:00:55"), JLConstants.JL_UUID_SERVICE, JLConstants.JL_UUID_WRITE, new byte[]{2}, callback);
        // A write for another device also fails at once on the caller's thread, even with the send
        // thread running, and nothing reaches the watch.
        assertEquals(Arrays.asList("1:false:" + caller, "2:false:" + caller), results);
        assertTrue(watch.received().isEmpty());

        watch.drop();
        // After the drop the write is still queued, so its failure comes later from the send
        // thread; hence the poll.
        manager.writeDataByBleAsync(new byte[]{3}, callback);
        waitFor(() -> results.size() == 3);
        assertEquals("3:false:SendBleDataThread", results.get(2));
    }

    // The connect of a watch offering the JL service authenticates it before answering 0,
    // for as long as its link lasts: after a drop, the next JL watch authenticates for itself.
    @Test
    public void connectAuthenticatesJlWatch() {
        assertFalse(RcspAuthManager.getInstance().isAuthPass());
        // The first JL watch authenticates during its connect, but its drop clears the pass again.
        connect("AA:BB:CC:06:00:06", true).drop();
        assertFalse(RcspAuthManager.getInstance().isAuthPass());
        // A second JL watch must authenticate for itself rather than rely on the first one's pass.
        connect("AA:BB:CC:06:00:16", true);
        assertTrue(RcspAuthManager.getInstance().isAuthPass());
        // There is one success message under the request's log tag per connect: two connects, two
        // authentications.
        assertEquals(2, ShadowLog.getLogsForTag("BleJLDeviceAuthRequest-杰理-").stream().filter(l -> l.msg.equals("杰理设备认证-->成功")).count());
    }

    // A failed authentication and status 0 give -1; after a pass a request completes 0 at once.
    @Test
    public void failuresAndSecondAuthentication() {
        Watch watch = connect("AA:BB:CC:06:00:07", true);
        // The requests below run directly on this worker rather than through the client.
        BleConnectWorker worker = BleConnectWorker.find(watch.address);
        BluetoothDevice other = device("AA:BB:CC:06:00:77");
        int[] code = {1};
        // Clears the pass gained during connect, so that the next request really authenticates.
        RcspAuthManager.getInstance().init(null);
        // Authenticating a device other than the connected one fails and reports -1.
        authRequest(code, other).process(worker);
        assertEquals(-1, code[0]);

        // With no override, the request uses the connection's own device, which authenticates and
        // reports 0.
        authRequest(code, null).process(worker);
        assertEquals(0, code[0]);
        code[0] = 1;
        // Once a pass is recorded, even a request for the other device completes with 0.
        authRequest(code, other).process(worker);
        assertEquals(0, code[0]);

        // After the drop the pass is gone and the link is down, so the same request now reports
        // -1.
        watch.drop();
        authRequest(code, null).process(worker);
        assertEquals(-1, code[0]);
    }

    /** A request that authenticates the given device instead of the connection's own, if one is given. */
    private static BleJLDeviceAuthRequest authRequest(int[] code, BluetoothDevice device) {
        // The response code is written into the one-element array because the lambda can only
        // capture an effectively final variable.
        return new BleJLDeviceAuthRequest((c, data) -> code[0] = c) {
            @Override
            public BluetoothDevice getDevice() {
                return device != null ? device : super.getDevice();
            }
        };
    }

    private Watch connect(String mac, boolean jl) {
        // Reuses the Watch already registered under this address, so a reconnect after a drop
        // talks to the same simulated device.
        Watch watch = Watch.get(mac) != null ? Watch.get(mac) : Watch.add(mac, "W");
        // Set before each connect, because whether the watch offers the JL service decides whether
        // connect authenticates it.
        watch.offersJlService = jl;
        // Starts at 1 so that a connect whose callback never runs fails the assertion below.
        int[] code = {1};
        new BluetoothClient(app).connect(mac, (c, bundle) -> code[0] = c);
        // The connect callback is delivered through the main looper and runs only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, code[0]);
        return watch;
    }

    private BluetoothDevice device(String mac) {
        return app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
    }

    private String log(String name) {
        try {
            File file = new File(ext, "VpSDK/" + name);
            // A missing file reads as an empty string, so a poll for a line keeps waiting until
            // the file appears.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            // Read failures, such as when the path is a directory, are also treated as empty.
            return "";
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The entry names of the zip the chooser shares, then the first entry's text. */
    private List<String> sharedZip(Activity activity) throws Exception {
        // The share call must have started a chooser that wraps a send intent for a zip stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(AUTHORITY, uri.getAuthority());
        List<String> names = new ArrayList<>();
        String first = null;
        // Opening the URI through the content resolver reads the file the FileProvider serves, as
        // a receiving app would.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
                // Only the first entry's text is read; later entries are listed by name only.
                if (first == null) {
                    first = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Appended after the names; it stays null when the zip has no entries.
        names.add(first);
        return names;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and fails with "timed out" once the deadline passes
        // while the condition is still false.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

/*
 * Runs the demo app's screens and collection service end to end against simulated Watches and a
 * local HTTPS collector started for each test. A test registers or connects a Watch, opens a
 * screen with Robolectric and clicks its controls. It then checks what the screen shows, the
 * toasts it raised, the activities and services it started or stopped, the frames the watch
 * received and the readings the collector got. Timing goes through AppTestSupport: idleMain for
 * immediate looper work, advance and runRound for timed rounds, and waitFor for uploads and
 * reconnects that finish off the main thread.
 */
package com.velrivia.vpdemo.activity;

import static com.velrivia.vpdemo.AppTestSupport.advance;
import static com.velrivia.vpdemo.AppTestSupport.connectWatch;
import static com.velrivia.vpdemo.AppTestSupport.idleMain;
import static com.velrivia.vpdemo.AppTestSupport.runRound;
import static com.velrivia.vpdemo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.velrivia.vpdemo.R;
import com.velrivia.vpdemo.bean.HeartRate;
import com.velrivia.vpdemo.bean.TemperatureBean;
import com.velrivia.vpdemo.oad.activity.NotificationActivity;
import com.velrivia.vpdemo.oad.service.DfuService;
import com.velrivia.vpdemo.service.NewDataCollectionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import standin.CollectorServer;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CollectorServer collector;

    @Before
    public void startCollector() throws Exception {
        // A fresh collector per test means readings() counts only this test's uploads;
        // stopCollector shuts it down afterwards.
        collector = CollectorServer.start("stubs/collector/collector.p12", "collector");
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private ActivityController<MainFunctionsActivity> openMainFunctions(String mac, String name) {
        // MainFunctionsActivity reads the watch address and name from these two extras.
        Intent intent = new Intent(app, MainFunctionsActivity.class).putExtra("deviceaddress", mac).putExtra("devicename", name);
        ActivityController<MainFunctionsActivity> controller = Robolectric.buildActivity(MainFunctionsActivity.class, intent).setup();
        // Lets the work the screen starts on creation, such as the password check and the info
        // sync, reach the watch before the test looks.
        idleMain();
        return controller;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long screenLogs(String start) {
        return ShadowLog.getLogsForTag("MainFunctionsActivity").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    /** Runs the main looper until every reconnect that the screens began has ended. */
    private static void awaitReconnectEnd() {
        // At least one reconnect must have started, and every start must be matched by an end, so
        // a reconnect still running keeps the wait going.
        waitFor(() -> screenLogs("开始蓝牙自动重连流程") > 0 && screenLogs("开始蓝牙自动重连流程") == screenLogs("自动重连流程结束"));
        idleMain();
    }

    private static long framesStartingWith(Watch watch, int header, int command) {
        // The header is masked to an unsigned value so that headers from 0x80 upward, which are
        // negative as Java bytes, compare correctly with the int argument.
        return watch.received().stream().filter(f -> (f[0] & 0xFF) == header && f[1] == command).count();
    }

    @Test
    public void startConnectsToTheLastWatchAndOpensMainFunctions() {
        Watch.add("AA:BB:CC:00:00:01", "VP Watch");
        // The stored last address is filled into the address field when MainActivity opens.
        prefs("app_settings").edit().putString("last_connected_device", "AA:BB:CC:00:00:01").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("AA:BB:CC:00:00:01", main.etAddress.getText().toString());
        main.btnConnect.performClick();
        idleMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The connect succeeds against the registered Watch and opens MainFunctionsActivity with
        // its address and the watch's name.
        assertEquals(MainFunctionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:00:01", next.getStringExtra("deviceaddress"));
        assertEquals("VP Watch", next.getStringExtra("devicename"));
    }

    @Test
    public void connectToAnAddressWithNoWatchFails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No Watch is registered under this address, so the connect fails.
        main.etAddress.setText("AA:BB:CC:00:00:99");
        main.btnConnect.performClick();
        idleMain();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainFunctionsShowsTheWatchChecksItsPasswordSyncsInfoAndStartsCollecting() {
        Watch watch = connectWatch("AA:BB:CC:00:00:02", "VP Watch");
        // Level 3 is shown as 75% in the battery line below.
        watch.batteryLevel = 3;
        // A stored employee id lets the screen start collecting instead of opening the login
        // screen.
        prefs("UserPrefs").edit().putString("employee_id", "E100").commit();
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:02", "VP Watch").get();
        assertEquals("Device: VP Watch", text(activity, R.id.tv_device_name));
        assertEquals("设备电量: 75%", text(activity, R.id.tv_device_battery));
        List<byte[]> frames = watch.received();
        // The second frame is headed 0xA1 and carries the text 0000 in bytes 2 to 5; the third
        // frame is headed 0xA2.
        assertEquals(0xA1, frames.get(1)[0] & 0xFF);
        assertEquals("0000", new String(frames.get(1), 2, 4));
        assertEquals(0xA2, frames.get(2)[0] & 0xFF);
        assertEquals(178, frames.get(2)[3] & 0xFF);
        // With an id stored, opening the screen starts the collection service, and the button then
        // offers to stop it.
        assertEquals(NewDataCollectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Stop collecting", activity.btnAutoCollect.getText().toString());
    }

    @Test
    public void noStoredEmployeeIdOpensTheLoginScreenInsteadOfCollecting() {
        connectWatch("AA:BB:CC:00:00:03", "VP Watch");
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:03", "VP Watch").get();
        // Without a stored id, the screen sends the user to log in and starts no service.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loginStoresTheEmployeeIdAndRefusesAnEmptyOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An id made only of spaces counts as empty: it is refused with a toast, nothing is stored
        // and the screen stays open.
        login.etEmployeeId.setText("  ");
        login.btnLogin.performClick();
        assertEquals("Please enter an employee ID", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(prefs("UserPrefs").contains("employee_id"));
        login.etEmployeeId.setText("E42");
        login.btnLogin.performClick();
        assertEquals("E42", prefs("UserPrefs").getString("employee_id", ""));
        assertTrue(login.isFinishing());
    }

    @Test
    public void autoCollectMeasuresShowsAndUploadsTheRoundAndTheButtonStopsIt() throws Exception {
        Watch watch = connectWatch("AA:BB:CC:00:00:04", "VP Watch");
        watch.heartRate = 75;
        watch.temperature = 36.8f;
        prefs("UserPrefs").edit().putString("employee_id", "E100").commit();
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:04", "VP Watch").get();
        // Built from the intent the screen started, so the service runs with the extras the app
        // gave it; startCommand delivers it as start id 1.
        ServiceController<NewDataCollectionService> service = Robolectric.buildService(NewDataCollectionService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // One round yields one heart rate and one temperature, which the screen shows together
        // with the measuring time.
        runRound();
        assertEquals("75", text(activity, R.id.tv_heart_rate_value));
        assertEquals("36.8", text(activity, R.id.tv_temperature_value));
        assertTrue(text(activity, R.id.tv_measurement_time).matches("Measured at: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The upload finishes off the main thread, so the collector is polled until it holds the
        // reading.
        waitFor(() -> collector.readings().size() == 1);
        JSONObject reading = collector.readings().get(0);
        assertEquals("E100", reading.getString("workerCode"));
        assertEquals("75", reading.getString("heartRate"));
        assertEquals("36.8", reading.getString("temp"));
        // The ic and name fields are sent as empty strings.
        assertEquals("", reading.getString("ic"));
        assertEquals("", reading.getString("name"));
        // The datetime is sent as a date and time joined by T, with no zone or fraction.
        assertTrue(reading.getString("datetime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        // Clicking while collecting stops the service and restores the button label.
        activity.btnAutoCollect.performClick();
        assertEquals(NewDataCollectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Auto collect", activity.btnAutoCollect.getText().toString());
        // Destroying the service ends its thread so that no rounds outlive the test.
        service.destroy();
    }

    @Test
    public void aRoundWithNoReadingShowsNotObtained() throws Exception {
        Watch watch = connectWatch("AA:BB:CC:00:00:05", "VP Watch");
        watch.heartRate = null;
        watch.temperature = null;
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:05", "VP Watch").get();
        // No employee id is stored here, yet the round still runs and uploads.
        ServiceController<NewDataCollectionService> service = Robolectric.buildService(NewDataCollectionService.class).create().startCommand(0, 1);
        runRound();
        waitFor(() -> collector.readings().size() == 1);
        assertEquals("no reading is sent empty", "", collector.readings().get(0).getString("heartRate"));
        assertEquals("", collector.readings().get(0).getString("temp"));
        // The screen shows Not obtained for both readings instead of leaving the fields empty.
        assertEquals("Not obtained", text(activity, R.id.tv_heart_rate_value));
        assertEquals("Not obtained", text(activity, R.id.tv_temperature_value));
        service.destroy();
    }

    @Test
    public void stoppingTheServiceEndsTheMeasuringLoop() {
        Watch watch = connectWatch("AA:BB:CC:00:00:06", "VP Watch");
        ServiceController<NewDataCollectionService> service = Robolectric.buildService(NewDataCollectionService.class).create().startCommand(0, 1);
        runRound();
        waitFor(() -> collector.readings().size() == 1);
        // After ten more seconds a second 0xA4/1 frame has gone out, so the loop had begun another
        // round before the service is destroyed.
        advance(Duration.ofSeconds(10));
        assertEquals(2, framesStartingWith(watch, 0xA4, 1));
        service.destroy();
        idleMain();
        // Two more minutes pass after destruction with no new frames of either kind, so the loop
        // and any round in progress have stopped.
        advance(Duration.ofSeconds(120));
        assertEquals(2, framesStartingWith(watch, 0xA4, 1));
        assertEquals(1, framesStartingWith(watch, 0xA5, 1));
    }

    @Test
    public void settingsMenuShowsTheCollectStateAndItsItemsAct() {
        connectWatch("AA:BB:CC:00:00:07", "VP Watch");
        prefs("UserPrefs").edit().putString("employee_id", "E100").commit();
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:07", "VP Watch").get();
        // The menu's collect label reflects whether the service is running; collecting began
        // because an id is stored.
        activity.findViewById(R.id.iv_settings).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals("Stop collecting", ((TextView) menu.getContentView().findViewById(R.id.tv_menu_auto_collect)).getText().toString());
        // Choosing the item closes the menu and stops the service, and reopening the menu shows
        // the label back at Auto collect.
        menu.getContentView().findViewById(R.id.menu_auto_collect).performClick();
        assertFalse(menu.isShowing());
        assertEquals(NewDataCollectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        activity.findViewById(R.id.iv_settings).performClick();
        menu = shadowOf(app).getLatestPopupWindow();
        assertEquals("Auto collect", ((TextView) menu.getContentView().findViewById(R.id.tv_menu_auto_collect)).getText().toString());
        menu.getContentView().findViewById(R.id.menu_language_settings).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void languageSwitchKeepsChineseAndShowsIt() {
        Watch watch = connectWatch("AA:BB:CC:00:00:08", "VP Watch");
        ActivityController<MainFunctionsActivity> controller = openMainFunctions("AA:BB:CC:00:00:08", "VP Watch");
        controller.get().findViewById(R.id.item_language_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 0 and confirming with the positive button stores zh; the screen is then
        // recreated, which idleMain lets happen.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals("zh", prefs("app_settings").getString("language", ""));
        // controller.get() now returns the recreated activity, whose label is in Chinese.
        assertEquals("设备: VP Watch", text(controller.get(), R.id.tv_device_name));
        // Only the recreated screen answers a drop: one reconnect, one password check.
        long passwordChecks = framesStartingWith(watch, 0xA1, 1);
        watch.drop();
        // Two seconds let the drop be noticed and the reconnect begin.
        advance(Duration.ofSeconds(2));
        awaitReconnectEnd();
        assertEquals(passwordChecks + 1, framesStartingWith(watch, 0xA1, 1));
    }

    @Test
    public void disconnectDropsTheWatchWithoutReconnectingAndReturnsToAClearStart() {
        Watch watch = connectWatch("AA:BB:CC:00:00:09", "VP Watch");
        prefs("app_settings").edit().putString("last_connected_device", "AA:BB:CC:00:00:09").commit();
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:09", "VP Watch").get();
        // Disconnecting opens a cleared MainActivity and finishes this screen.
        activity.btnDisconnect.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("isClear", 0));
        assertTrue(activity.isFinishing());
        // The last frame sent to the watch has 0x00 as its third byte.
        assertEquals(0x00, watch.received().get(watch.received().size() - 1)[2]);
        // After five seconds the link is down and has not been reconnected.
        advance(Duration.ofSeconds(5));
        assertEquals(BleConnectWorker.STATUS_DISCONNECTED, BleConnectWorker.find("AA:BB:CC:00:00:09").getCurrentStatus());
        // Started with the same intent, the cleared MainActivity leaves the address field empty
        // even though a last device is stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("", main.etAddress.getText().toString());
    }

    @Test
    public void heartRateScreenListsEachReading() {
        Watch watch = connectWatch("AA:BB:CC:00:00:0A", "VP Watch");
        watch.heartRate = 81;
        HeartRateActivity activity = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        // Starting sends a request to the watch, and the watch's reply becomes the list's first
        // item.
        activity.btnStart.performClick();
        idleMain();
        HeartRate reading = activity.adapter.getItem(0);
        assertEquals("81", reading.getData());
        assertEquals("0", reading.getHeartStatus());
        activity.btnStop.performClick();
        // Stopping sends one 0xA4 frame with command 0.
        assertEquals(1, framesStartingWith(watch, 0xA4, 0));
    }

    @Test
    public void temperatureScreenListsEachReading() {
        Watch watch = connectWatch("AA:BB:CC:00:00:0B", "VP Watch");
        watch.temperature = 37.2f;
        TemperatureActivity activity = Robolectric.buildActivity(TemperatureActivity.class).setup().get();
        // Temperature follows the same pattern: the reply becomes the first item, with progress
        // 100 and a success flag.
        activity.btnStart.performClick();
        idleMain();
        TemperatureBean reading = activity.adapter.getItem(0);
        assertEquals("37.2", reading.getTempture());
        assertEquals(Integer.valueOf(100), reading.getProgress());
        assertEquals("OPRATE_SUCCESS", reading.getOprate());
        activity.btnStop.performClick();
        // Stopping sends one 0xA5 frame with command 0.
        assertEquals(1, framesStartingWith(watch, 0xA5, 0));
    }

    @Test
    public void anUnexpectedDropReconnects() {
        Watch watch = connectWatch("AA:BB:CC:00:00:0C", "VP Watch");
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:0C", "VP Watch").get();
        // The password checks made while opening are counted first, so the assertion below sees
        // exactly the one made by the reconnect.
        long passwordChecks = framesStartingWith(watch, 0xA1, 1);
        watch.drop();
        advance(Duration.ofSeconds(2));
        // The toast shows that the reconnect succeeded; awaitReconnectEnd then waits until every
        // reconnect the screen started has finished.
        waitFor(() -> "Bluetooth reconnected".equals(ShadowToast.getTextOfLatestToast()));
        awaitReconnectEnd();
        assertEquals("checked once", passwordChecks + 1, framesStartingWith(watch, 0xA1, 1));
        // The worker is back to service discovered, and the screen shows the link as connected.
        assertEquals(BleConnectWorker.STATUS_SERVICE_DISCOVERED, BleConnectWorker.find("AA:BB:CC:00:00:0C").getCurrentStatus());
        assertEquals("Connected", text(activity, R.id.tv_bluetooth_status));
    }

    @Test
    public void btReportsFromTheWatchShowTheirStatusAndToasts() {
        Watch watch = connectWatch("AA:BB:CC:00:00:0D", "VP Watch");
        MainFunctionsActivity activity = openMainFunctions("AA:BB:CC:00:00:0D", "VP Watch").get();
        // A BT report from the watch: the screen shows its status, toasts the parsed report and
        // stores the address as the last connected device.
        watch.send(Watch.frame(0xBD, 3, 1, 2, 1, 0, 1, 0));
        idleMain();
        assertEquals("BT connected", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("BT report: " + "BTInfo(status=CONNECTED, isBtOpen=true, isAutoConnect=true, isAudioOpen=false, isPairInfoValid=true)"));
        assertEquals("Connected", text(activity, R.id.tv_bluetooth_status));
        assertEquals("AA:BB:CC:00:00:0D", prefs("app_settings").getString("last_connected_device", ""));

        // A BT drop makes the app reconnect on the live BLE link; each later frame still arrives once.
        watch.send(Watch.frame(0xBD, 3, 1, 0, 1, 0, 1, 0));
        // The reconnect starts after a delay, so one second is advanced before polling for its
        // toast.
        advance(Duration.ofSeconds(1));
        waitFor(() -> "Bluetooth reconnected".equals(ShadowToast.getTextOfLatestToast()));
        awaitReconnectEnd();
        // The info sync ran once when the screen opened and once more after the reconnect.
        assertEquals("synced once more", 2, framesStartingWith(watch, 0xA2, 1));
        // The toast count is taken before the next frame, so exactly one new toast means the
        // reconnect did not register the listener twice.
        int toasts = ShadowToast.shownToastCount();
        // This shorter report frame produces the read-failed toast.
        watch.send(Watch.frame(0xBD, 2, 0));
        idleMain();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("BT read failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchCommandsReachTheAppListener() {
        Watch watch = connectWatch("AA:BB:CC:00:00:0E", "VP Watch");
        ActivityController<MainFunctionsActivity> controller = openMainFunctions("AA:BB:CC:00:00:0E", "VP Watch");
        MainFunctionsActivity activity = controller.get();
        // A command frame from the watch turns the screen's PTT mode on, and the next one turns it
        // off.
        watch.send(Watch.frame(0xA6, 1));
        idleMain();
        assertTrue(activity.isInPttModel);
        watch.send(Watch.frame(0xA6, 2));
        idleMain();
        assertFalse(activity.isInPttModel);
        // A destroyed screen no longer answers the watch.
        controller.destroy();
        watch.send(Watch.frame(0xA6, 1));
        idleMain();
        assertFalse(activity.isInPttModel);
    }

    @Test
    public void dfuNotificationOpensTheApp() throws Exception {
        // getNotificationTarget is not public, so reflection is used to check that DFU
        // notifications point at NotificationActivity.
        Method target = DfuService.class.getDeclaredMethod("getNotificationTarget");
        target.setAccessible(true);
        assertEquals(NotificationActivity.class, target.invoke(new DfuService()));
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // NotificationActivity forwards to MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(notification).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notification.isFinishing());
    }
}

/*
 * Drives the whole app in one Robolectric run. The work is a JUnit test method, and main runs it
 * through JUnitCore so it can be launched as a program, turning failures into printed traces and
 * exit code 1. The steps depend on their order. The collector starts first and is stopped in
 * finally. The watch and stored login exist before MainActivity is built. Each screen or service
 * is built from the Intent the previous step started, with AppTestSupport.idleMain draining the
 * main looper in between.
 */
package com.velrivia.vpdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrivia.vpdemo.activity.MainActivity;
import com.velrivia.vpdemo.activity.MainFunctionsActivity;
import com.velrivia.vpdemo.service.NewDataCollectionService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.CollectorServer;
import standin.Watch;

/**
 * Starts the app under Robolectric with a stand-in watch and the collector stand-in, connects
 * through MainActivity as a user does, lets one measuring round pass, prints what the main screen
 * shows and saves it to target/main-screen.png. Not a test: the README's start command runs it.
 * The watch comes from the system properties watch.address, watch.name, watch.battery (0-4),
 * watch.heartRate, watch.temperature; employee.id is the stored login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // System.exit ends the JVM with 0 or 1 even if the run left threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The view under the id must be a TextView; an id the activity lacks fails with a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        CollectorServer collector = CollectorServer.start("stubs/collector/collector.p12", "collector");
        try {
            String address = System.getProperty("watch.address");
            Watch watch = Watch.add(address, System.getProperty("watch.name"));
            // Every watch property must be set. A missing one makes parseInt or valueOf throw
            // before any screen is built, and finally still stops the collector.
            watch.batteryLevel = Integer.parseInt(System.getProperty("watch.battery"));
            watch.heartRate = Integer.valueOf(System.getProperty("watch.heartRate"));
            watch.temperature = Float.valueOf(System.getProperty("watch.temperature"));
            Application app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the login is stored before MainActivity is created.
            app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("employee_id", System.getProperty("employee.id")).commit();

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This depends on MainActivity's layout: the content's first child holds the address
            // field at index 0 and the connect button at index 1.
            ViewGroup form = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            ((TextView) form.getChildAt(0)).setText(address);
            form.getChildAt(1).performClick();
            AppTestSupport.idleMain();
            Intent open = shadowOf(main).getNextStartedActivity();
            MainFunctionsActivity screen = Robolectric.buildActivity(MainFunctionsActivity.class, open).setup().get();
            AppTestSupport.idleMain();
            // The watch reports its classic-BT state after the link comes up.
            watch.send(Watch.frame(0xBD, 3, 1, 2, 1, 0, 1, 0));
            // The service is built from the Intent the app itself started, so it receives whatever
            // extras the app put there.
            Robolectric.buildService(NewDataCollectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            AppTestSupport.runRound();
            // A reading at the collector means the round's upload has gone through before the
            // screen is read.
            AppTestSupport.waitFor(() -> !collector.readings().isEmpty());

            System.out.println("Main screen:");
            System.out.println("  " + text(screen, R.id.tv_device_name));
            System.out.println("  " + text(screen, R.id.tv_device_battery));
            System.out.println("  BT: " + text(screen, R.id.tv_bluetooth_status));
            System.out.println("  " + app.getString(R.string.message_heart_rate) + ": " + text(screen, R.id.tv_heart_rate_value));
            System.out.println("  " + app.getString(R.string.message_temperature) + ": " + text(screen, R.id.tv_temperature_value));
            System.out.println("  " + text(screen, R.id.tv_measurement_time));
            System.out.println("Collector received: " + collector.readings().get(0));

            View root = screen.getWindow().getDecorView();
            // The decor view is never attached to a real window, so it is measured at exactly 720
            // × 1280 and laid out by hand before drawing. NATIVE graphics mode makes the draw
            // produce real pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream does not create the target directory, so it must already exist.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            collector.stop();
        }
    }
}

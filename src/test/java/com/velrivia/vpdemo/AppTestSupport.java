/*
 * Helpers shared by the app's Robolectric tests: connecting the VP SDK to a simulated Watch, and
 * moving the scheduler clock so that the collection service's looper thread and the main looper
 * run whatever became due. Tests call connectWatch once, then use advance, runRound or waitFor to
 * let asynchronous work land.
 */
package com.velrivia.vpdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veepoo.protocol.VPOperateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Watch;

/** Connects the SDK to a stand-in watch and drives the loopers of the app's measuring rounds. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Watch connectWatch(String mac, String name) {
        Watch watch = Watch.add(mac, name);
        // The SDK must be initialised with the application before connectDevice; the callbacks are
        // empty because success is checked through the Watch and the screens.
        VPOperateManager.getInstance().init(RuntimeEnvironment.getApplication());
        VPOperateManager.getInstance().connectDevice(mac, name, (code, profile, isoadModel) -> {
        }, state -> {
        });
        // Connect results arrive on the main looper, so it is idled before the Watch is returned.
        idleMain();
        return watch;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, then lets the service's thread and the main looper run what fell due. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the collection service's own thread is idled, and only while it is alive, since
            // a destroyed service's thread has ended.
            if (looper.getThread().getName().equals("DataCollectionThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Idles the main looper again so that work the service thread posted back to it also runs.
        idleMain();
    }

    /** One measuring round of NewDataCollectionService: 30 s heart rate, then 20 s temperature. */
    public static void runRound() {
        advance(Duration.ZERO);
        advance(Duration.ofSeconds(30));
        advance(Duration.ofSeconds(20));
    }

    /** Runs the main looper until the condition holds, for up to a minute (a run's first upload starts TLS cold). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        // Unlike the version in BleLibraryJobsTest, this one idles the main looper on each poll
        // and asserts only after the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleMain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}

package com.velrivia.vpdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Test
    public void j1_startConnectsAndOpensMainFunctions() {
        Watch.add("AA:BB:CC:00:00:01", "VP Watch");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.etAddress.setText("AA:BB:CC:00:00:01");
        main.btnConnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainFunctionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:00:01", next.getStringExtra("deviceaddress"));
        assertEquals("VP Watch", next.getStringExtra("devicename"));
    }
}

/*
 * When this activity is the root of its task, it starts MainActivity in a new task and forwards
 * any extras. In every case it finishes at once, so an app that is already open is left as it was.
 */
package com.velrivia.vpdemo.oad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrivia.vpdemo.activity.MainActivity;

/**
 * Target of the firmware-update notification: opens the app when it is not running, then closes.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
        }
        finish();
    }
}

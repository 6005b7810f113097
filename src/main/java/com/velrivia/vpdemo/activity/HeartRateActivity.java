/*
 * Builds its layout in code: start and stop buttons above a list. Start asks VPOperateManager to
 * measure heart rate with a listener that appends each HeartData to the adapter as a HeartRate
 * built from two strings. Stop sends the stop command. Both share one write callback, which only
 * logs the write result code.
 */
package com.velrivia.vpdemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivia.vpdemo.R;
import com.velrivia.vpdemo.bean.HeartRate;
import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.base.IBleWriteResponse;

/**
 * Starts and stops a heart-rate measurement and lists each reading.
 */
public class HeartRateActivity extends Activity {
    private static final String TAG = "HeartRateActivity";
    /**
     * Shared by start and stop; the code is only logged, so a failed write changes nothing on
     * screen.
     */
    private final IBleWriteResponse writeResponse = code -> Log.d(TAG, "Write response code: " + code);
    Button btnStart;
    Button btnStop;
    ArrayAdapter<HeartRate> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnStart = new Button(this);
        btnStart.setText(R.string.btn_start_measure);
        btnStop = new Button(this);
        btnStop.setText(R.string.btn_stop_measure);
        // getView is overridden to format each row; super.getView still inflates
        // simple_list_item_1, whose root is a TextView, which is why the cast holds.
        adapter = new ArrayAdapter<HeartRate>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                HeartRate item = getItem(position);
                // The row shows the value and then the status; for data 72 and status 0 it reads
                // "label: 72 (0)".
                view.setText(getString(R.string.message_heart_rate) + ": " + item.getData() + " (" + item.getHeartStatus() + ")");
                return view;
            }
        };
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(btnStart);
        layout.addView(btnStop);
        layout.addView(listView);
        setContentView(layout);

        // HeartRate takes the status first and the value second, both as strings; the row text
        // reverses that order.
        btnStart.setOnClickListener(v -> VPOperateManager.getInstance().startDetectHeart(writeResponse,
                heartData -> adapter.add(new HeartRate(String.valueOf(heartData.getHeartStatus()), String.valueOf(heartData.getData())))));
        btnStop.setOnClickListener(v -> VPOperateManager.getInstance().stopDetectHeart(writeResponse));
    }
}

/*
 * Uses the same layout as the heart-rate screen: start and stop buttons above a list. One listener
 * field is passed to both the start and the stop call. It turns each TemptureDetectData into a
 * TemperatureBean, keeping progress as an int, turning the readings into strings and the status
 * into its enum name, and appends the bean to the adapter.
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
import com.velrivia.vpdemo.bean.TemperatureBean;
import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.data.ITemptureDetectDataListener;

/**
 * Starts and stops a temperature measurement and lists each reading.
 */
public class TemperatureActivity extends Activity {
    private static final String TAG = "TemperatureActivity";
    /**
     * Only logs the write result code; nothing on screen shows a failed write.
     */
    private final IBleWriteResponse writeResponse = code -> Log.d(TAG, "Write response code: " + code);
    Button btnStart;
    Button btnStop;
    ArrayAdapter<TemperatureBean> adapter;

    /**
     * The lambda reads adapter when the callback fires, not when this field is built, so it uses
     * the adapter that onCreate creates later.
     */
    private final ITemptureDetectDataListener listener = data -> adapter.add(new TemperatureBean(data.getProgress(),
            String.valueOf(data.getTempture()), String.valueOf(data.getDeviceState()),
            String.valueOf(data.getTemptureBase()), data.getOprate().name()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnStart = new Button(this);
        btnStart.setText(R.string.btn_start_measure);
        btnStop = new Button(this);
        btnStop.setText(R.string.btn_stop_measure);
        adapter = new ArrayAdapter<TemperatureBean>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                TemperatureBean item = getItem(position);
                // For progress 100 and a temperature of 36.5, a row reads "label: 36.5 °C (100%)".
                view.setText(getString(R.string.message_temperature) + ": " + item.getTempture() + " °C (" + item.getProgress() + "%)");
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

        btnStart.setOnClickListener(v -> VPOperateManager.getInstance().startDetectTempture(writeResponse, listener));
        // The stop call gets the same listener instance that start registered.
        btnStop.setOnClickListener(v -> VPOperateManager.getInstance().stopDetectTempture(writeResponse, listener));
    }
}

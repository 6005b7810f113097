/*
 * Builds an address field and a connect button, prefills the field unless the intent carries
 * isClear 1, and initialises VPOperateManager. Connect disables the button and starts a
 * connection. A non-zero connect code re-enables the button with a toast. Notify state 0 reads the
 * GAP device name through a separate BluetoothClient and then starts MainFunctionsActivity.
 */
package com.velrivia.vpdemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.inuker.bluetooth.library.BluetoothClient;
import com.velrivia.vpdemo.R;
import com.veepoo.protocol.VPOperateManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Start screen: connects to the watch at the given address (the last connected one unless the
 * user disconnected) and opens MainFunctionsActivity with its address and name.
 */
public class MainActivity extends Activity {
    /**
     * Standard GATT UUIDs: the Generic Access service and its Device Name characteristic.
     */
    private static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    EditText etAddress;
    Button btnConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etAddress = new EditText(this);
        etAddress.setHint(R.string.hint_device_address);
        btnConnect = new Button(this);
        btnConnect.setText(R.string.btn_connect);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etAddress);
        layout.addView(btnConnect);
        setContentView(layout);

        // A missing extra defaults to 0, so only an explicit 1 leaves the field empty; when no
        // address is saved, the field gets an empty string.
        if (getIntent().getIntExtra("isClear", 0) != 1) {
            etAddress.setText(getSharedPreferences("app_settings", MODE_PRIVATE).getString("last_connected_device", ""));
        }
        VPOperateManager.getInstance().init(this);
        btnConnect.setOnClickListener(v -> connect(etAddress.getText().toString().trim()));
    }

    private void connect(String mac) {
        // Disabled so that no second connect starts while one is running; it is enabled again
        // after a failed connect or once the main screen has started.
        btnConnect.setEnabled(false);
        VPOperateManager.getInstance().connectDevice(mac, null, (code, profile, isoadModel) -> {
            if (code != 0) {
                Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                btnConnect.setEnabled(true);
            }
        }, state -> {
            // Any other state does nothing here, and the button stays disabled.
            if (state == 0) {
                openMainFunctions(mac);
            }
        });
    }

    /** Reads the watch's name from its GAP service, then opens the main screen. */
    private void openMainFunctions(String mac) {
        new BluetoothClient(this).read(mac, GAP_SERVICE, DEVICE_NAME, (code, data) -> {
            Intent intent = new Intent(this, MainFunctionsActivity.class);
            intent.putExtra("deviceaddress", mac);
            // A failed name read still opens the screen, with a null devicename extra.
            intent.putExtra("devicename", code == 0 ? new String(data, StandardCharsets.UTF_8) : null);
            startActivity(intent);
            btnConnect.setEnabled(true);
        });
    }
}

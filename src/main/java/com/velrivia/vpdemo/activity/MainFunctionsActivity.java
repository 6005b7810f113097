/*
 * Shows the main screen for a connected watch: device name, battery, Bluetooth state and the
 * latest heart-rate and temperature results, plus a button that starts or stops
 * NewDataCollectionService. onCreate finds the views, registers SDK listeners and a local
 * broadcast receiver, then runs password confirmation, whose completion syncs personal info. A
 * successful sync clicks the collect button when the service is not running. A disconnect reported
 * by either the BT or the BLE listener schedules autoReconnectBluetooth one second later, unless
 * disconnectDevice has raised the manual or disabled flags. The callbacks share fields such as
 * isServiceRunning, the reconnect guard and the measurement values, and onDestroy releases what
 * onCreate registered.
 */
package com.velrivia.vpdemo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.inuker.bluetooth.library.model.BleGattProfile;
import com.velrivia.vpdemo.R;
import com.velrivia.vpdemo.service.NewDataCollectionService;
import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.base.IABleConnectStatusListener;
import com.veepoo.protocol.listener.base.IBleNotifyResponse;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.base.IConnectResponse;
import com.veepoo.protocol.listener.base.INotifyResponse;
import com.veepoo.protocol.listener.data.IBatteryDataListener;
import com.veepoo.protocol.listener.data.ICustomSettingDataListener;
import com.veepoo.protocol.listener.data.IDeviceBTConnectionListener;
import com.veepoo.protocol.listener.data.IDeviceBTInfoListener;
import com.veepoo.protocol.listener.data.IDeviceControlPhoneModelState;
import com.veepoo.protocol.listener.data.IDeviceFuctionDataListener;
import com.veepoo.protocol.listener.data.IHeartDataListener;
import com.veepoo.protocol.listener.data.IPersonInfoDataListener;
import com.veepoo.protocol.listener.data.IPwdDataListener;
import com.veepoo.protocol.listener.data.ISocialMsgDataListener;
import com.veepoo.protocol.listener.data.ITemptureDetectDataListener;
import com.veepoo.protocol.model.datas.BTInfo;
import com.veepoo.protocol.model.datas.BatteryData;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage1;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage2;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage3;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage4;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage5;
import com.veepoo.protocol.model.datas.FunctionDeviceSupportData;
import com.veepoo.protocol.model.datas.FunctionSocailMsgData;
import com.veepoo.protocol.model.datas.HeartData;
import com.veepoo.protocol.model.datas.PersonInfoData;
import com.veepoo.protocol.model.datas.PwdData;
import com.veepoo.protocol.model.datas.TemptureDetectData;
import com.veepoo.protocol.model.enums.EFunctionStatus;
import com.veepoo.protocol.model.enums.EOprateStauts;
import com.veepoo.protocol.model.enums.ESex;
import com.veepoo.protocol.model.settings.CustomSettingData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import tech.gujin.toast.ToastUtil;

/**
 * Implements OnClickListener itself, so the heart-rate, temperature, language and settings views
 * share one onClick that branches on the view id, while the disconnect and collect buttons get
 * their own anonymous listeners.
 */
public class MainFunctionsActivity extends Activity implements OnClickListener {

    /**
     * Completion hook for password confirmation. It is called after success, after the five-second
     * timeout, when a precondition fails or when the call throws, so callers can always chain
     * setPersonalInfo onto it.
     */
    private interface OnPasswordVerifyCompleteListener {
        void onComplete();
    }

    /**
     * Filled in onCreate with the process id and thread name for logging context, and empty until
     * then.
     */
    String PID = "";
    /**
     * Starts as the activity and is replaced in onCreate with the application context, which
     * mHandler uses for its toasts.
     */
    Context mContext = this;
    private static final String TAG = "MainFunctionsActivity";
    /**
     * Set true only after the service start call returns without throwing, and false after
     * stopService in the collect button. The button, the settings menu label and the BLE
     * disconnect branch all read it, so it follows the start and stop calls made in this class.
     */
    private boolean isServiceRunning = false; // 跟踪服务是否正在运行
    /**
     * Set true when the BLE layer reports a disconnect while collection is running, just before
     * collection is stopped.
     */
    private boolean isAutoMeasurePreferenceEnabled = false; // 跟踪用户是否主动启用了自动测量
    /**
     * Raised by disconnectDevice so the next disconnect callback skips auto-reconnect. Each
     * disconnect callback that sees it clears it again, and a connected report from either
     * listener also clears it.
     */
    private boolean isManualDisconnect = false; // 标记是否是手动断开连接
    /**
     * Set by disconnectDevice and reset only in onDestroy. While it is true, both disconnect
     * callbacks return before scheduling a reconnect, unlike the one-shot manual flag.
     */
    private boolean isListenersDisabled = false; // 标记是否已禁用所有监听器
    /**
     * MAC address of the watch, taken from the intent extra or, when that is missing or empty,
     * from the SDK's current device. A successful auto-reconnect overwrites it with the
     * reconnected address.
     */
    private String deviceaddress;
    /**
     * Written with the device number and versions after password confirmation, but only when it is
     * non-null.
     */
    TextView titleBleInfo;
    TextView tvDeviceName;
    TextView tvDeviceBattery;
    
    /**
     * Firmware version and test version copied from PwdData in onPwdDataChange, and used only for
     * logging and the optional info text.
     */
    private String deviceVersion;
    private String deviceTestVersion;
    LinearLayout itemHeartRateInterface;
    LinearLayout itemTemperatureMeasure;
    LinearLayout itemLanguageSettings;
    Button btnDisconnect;
    Button btnAutoCollect; // 一键采集按钮
    
    // 蓝牙状态相关UI组件
    private LinearLayout layoutBluetoothStatus;
    private ImageView ivBluetoothIcon;
    private TextView tvBluetoothStatus;
    /**
     * Spinner that updateBluetoothStatus shows only for the connecting state and hides for
     * connected and disconnected.
     */
    private ProgressBar pbBluetoothLoading;
    
    // 右上角菜单设置相关
    private ImageView ivSettings;
    /**
     * Kept in a field so a second tap on the settings icon dismisses the open popup instead of
     * stacking another one, and so the menu items can dismiss it after acting.
     */
    private PopupWindow settingsPopupWindow;

    // 测量状态相关UI组件
    private TextView tvMeasurementStatus;
    private TextView tvHeartRateValue;
    private TextView tvTemperatureValue;
    private TextView tvMeasurementTime;
    
    // 存储测量结果的成员变量
    private int currentHeartRate = 0;
    private float currentTemperature = 0.0f;
    /**
     * Ready flags from the last completion broadcast. When a flag is false the display shows the
     * not-obtained text instead of the stored number, so a zero value is never shown as a real
     * reading.
     */
    private boolean isHeartRateReady = false;
    private boolean isTemperatureReady = false;
    
    // 进度更新Handler
    private Handler progressHandler = new Handler();

    // 用于接收测量完成广播的BroadcastReceiver
    private BroadcastReceiver measurementCompleteReceiver = new BroadcastReceiver() {
        // Copies the four result extras from the completion broadcast into the fields, then
        // redraws. Missing extras fall back to 0 and false, so a broadcast without them shows the
        // not-obtained text for both values. The lifecycle check stops a late broadcast from
        // touching views after the activity is finishing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查Activity是否已销毁
            if (isFinishing() || isDestroyed()) {
                Log.d(TAG, "Activity已销毁，跳过处理测量完成广播");
                return;
            }
            
            // The receiver is registered for this single action, and the check keeps any other
            // intent delivered here from overwriting the results.
            if ("com.velrivia.vpdemo.ACTION_MEASUREMENT_COMPLETE".equals(intent.getAction())) {
                // 从Intent中提取测量结果
                currentHeartRate = intent.getIntExtra("heart_rate", 0);
                currentTemperature = intent.getFloatExtra("temperature", 0);
                isHeartRateReady = intent.getBooleanExtra("heart_rate_ready", false);
                isTemperatureReady = intent.getBooleanExtra("temperature_ready", false);
                
                Log.d(TAG, "收到测量完成广播！心率: " + (isHeartRateReady ? currentHeartRate : "未获取") + " BPM, 体温: " + (isTemperatureReady ? currentTemperature : "未获取") + " °C");
                
                // 更新UI以显示最新的测量结果
                postMeasurementDisplayUpdate();
            }
        }
    };

    // 标记是否正在执行自动重连，防止并发调用
    private volatile boolean isAutoReconnecting = false;

    /**
     * Applies the saved language before super.onCreate and setContentView, so the layout inflates
     * with that locale's strings; English is the default when nothing is saved. The rest of setup
     * runs in order: views, click handlers, SDK init and listeners, the local receiver, then
     * password confirmation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化语言设置
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String language = prefs.getString("language", "en");
        setAppLanguage(language);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_functions);
        //获取全局的context
        mContext = this.getApplicationContext();
        
        // 首先获取设备地址 - 从Intent或从VPOperateManager中获取
        deviceaddress = getIntent().getStringExtra("deviceaddress");
        // An empty extra is treated like a missing one. The SDK's current address can also be null
        // or empty, and then the BLE listener is not registered and password confirmation and
        // personal-info sync return early.
        if (deviceaddress == null || deviceaddress.isEmpty()) {
            deviceaddress = VPOperateManager.getCurrentDeviceAddress();
            Log.d(TAG, "从SDK获取设备地址: " + deviceaddress);
        }
        String devicename = getIntent().getStringExtra("devicename");
        tvDeviceName = findViewById(R.id.tv_device_name);
        tvDeviceBattery = findViewById(R.id.tv_device_battery);
        itemHeartRateInterface = findViewById(R.id.item_heart_rate_interface);
        itemTemperatureMeasure = findViewById(R.id.item_temperature_measure);
        itemLanguageSettings = findViewById(R.id.item_language_settings);
        btnDisconnect = findViewById(R.id.btn_disconnect);
        btnAutoCollect = findViewById(R.id.btn_auto_collect); // 初始化一键采集按钮
        
        // 初始化蓝牙状态相关UI组件
        ivBluetoothIcon = findViewById(R.id.iv_bluetooth_icon);
        tvBluetoothStatus = findViewById(R.id.tv_bluetooth_status);
        pbBluetoothLoading = findViewById(R.id.pb_bluetooth_loading);
        layoutBluetoothStatus = findViewById(R.id.layout_bluetooth_status);
        
        // 初始化右上角菜单设置相关
        ivSettings = findViewById(R.id.iv_settings);
        ivSettings.setOnClickListener(this);

        // 初始化测量状态相关UI组件
        tvMeasurementStatus = findViewById(R.id.tv_measurement_status);
        tvHeartRateValue = findViewById(R.id.tv_heart_rate_value);
        tvTemperatureValue = findViewById(R.id.tv_temperature_value);
        tvMeasurementTime = findViewById(R.id.tv_measurement_time);

        // Shows the intent's device name or the unknown-device text. The battery label starts with
        // the unknown text until getDeviceBattery's listener replaces it with a percentage.
        tvDeviceName.setText(getString(R.string.device_name) + ": " + (devicename != null ? devicename : getString(R.string.unknown_device)));
        tvDeviceBattery.setText(getString(R.string.device_battery) + ": " + getString(R.string.unknown_device));
        // Requests the battery level now. The reply arrives in the listener, which posts the new
        // label to the UI thread.
        getDeviceBattery();
        // 断开连接按钮点击事件
        btnDisconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectDevice();
            }
        });

        // 一键采集按钮点击事件
        btnAutoCollect.setOnClickListener(new OnClickListener() {
            // Toggles collection. When it is not running, the click needs a stored employee id,
            // then resets the results, starts the service and switches the button to its stop
            // look. When it is running, the click stops the service and restores the start look.
            // performClick from the BLE listener, the settings menu and setPersonalInfo all land
            // here.
            @Override
            public void onClick(View v) {
                if (!isServiceRunning) {
                    // 检查用户是否已登录
                    SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                    String employeeId = prefs.getString("employee_id", "");
                    // An empty or absent employee id sends the user to LoginActivity and leaves
                    // isServiceRunning false, so the next click checks the login again.
                    if (employeeId.isEmpty()) {
                        // 如果未登录，跳转到登录界面
                        Intent loginIntent = new Intent(MainFunctionsActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
                    // 已登录，重置采集结果状态
                    isHeartRateReady = false;
                    isTemperatureReady = false;
                    currentHeartRate = 0;
                    currentTemperature = 0.0f;
                    
                        // 启动数据收集服务
                    try {
                            Intent newServiceIntent = new Intent(MainFunctionsActivity.this, NewDataCollectionService.class);
                        // From Android O, a service started for background work must go through
                        // startForegroundService, and the service must then call startForeground
                        // quickly or the system stops it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Log.d(TAG, "使用 startForegroundService 启动新的数据收集服务");
                                startForegroundService(newServiceIntent);
                        } else {
                                Log.d(TAG, "使用 startService 启动新的数据收集服务");
                                startService(newServiceIntent);
                            }
                        // Only reached when the start call did not throw, so a failed start leaves
                        // the button in its start state and the flag false.
                        isServiceRunning = true;
                        btnAutoCollect.setText(getString(R.string.btn_stop_auto_collect));
                            btnAutoCollect.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_dark));
                    } catch (Exception e) {
                            Log.e(TAG, "启动新的数据收集服务失败: " + e.getMessage());
                        // 服务启动失败时，也需要更新UI状态
                        isHeartRateReady = false;
                        isTemperatureReady = false;
                        // On a failed start the display is redrawn with both values shown as not
                        // obtained, because the ready flags were just cleared.
                        postMeasurementDisplayUpdate();
                        }
                    }
                } else {
                    // 停止后台服务
                    try {
                        Intent newServiceIntent = new Intent(MainFunctionsActivity.this, NewDataCollectionService.class);
                        stopService(newServiceIntent);
                        Log.d(TAG, "已停止新的数据收集服务");
                        isServiceRunning = false;
                        btnAutoCollect.setText(getString(R.string.btn_auto_collect));
                        btnAutoCollect.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
                    } catch (Exception e) {
                        Log.e(TAG, "停止新的数据收集服务失败: " + e.getMessage());
                    }
                }
            }
        });

        // 心率界面点击事件
        itemHeartRateInterface.setOnClickListener(this);

        // 体温测量点击事件
        itemTemperatureMeasure.setOnClickListener(this);
        
        // 语言设置点击事件
        itemLanguageSettings.setOnClickListener(this);

        // Installs the listener for commands the watch sends to the phone. onDestroy replaces it
        // with null.
        listenDeviceCallbackData();

        PID = "【进程名：" + android.os.Process.myPid() + "，线程：" + Thread.currentThread().getName() + "】";



        // Initialises the SDK singleton with this activity. Every registration below and every
        // later SDK call goes through getInstance on the same manager.
        VPOperateManager.getInstance().init(MainFunctionsActivity.this);
        
        // 禁用SDK内置自动重连，改用手动重连逻辑
        VPOperateManager.getInstance().setAutoConnectBTBySdk(false);

        // 注册广播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(measurementCompleteReceiver,
                new IntentFilter("com.velrivia.vpdemo.ACTION_MEASUREMENT_COMPLETE"));

        // Register IDeviceBTInfoListener for device BT info changes
        VPOperateManager.getInstance().registerBTInfoListener(new IDeviceBTInfoListener() {
            // Each BT info callback logs and toasts a formatted string and changes no state.
            @Override
            public void onDeviceBTFunctionNotSupport() {
                Log.d("【BT】-", getString(R.string.backend_not_support_bt));
                showToast(getString(R.string.backend_not_support_bt));
            }
            @Override
            public void onDeviceBTInfoSettingSuccess(BTInfo btInfo) {
                Log.d("【BT】-", getString(R.string.backend_bt_setting_success, btInfo.toString()));
                showToast(getString(R.string.backend_bt_setting_success, btInfo.toString()));
            }
            @Override
            public void onDeviceBTInfoSettingFailed() {
                Log.d("【BT】-", getString(R.string.backend_bt_setting_failed));
                showToast(getString(R.string.backend_bt_setting_failed));
            }

            @Override
            public void onDeviceBTInfoReadSuccess(BTInfo btBasicInfo) {
                Log.d("【BT】-", getString(R.string.backend_bt_read_success, btBasicInfo.toString()));
                showToast(getString(R.string.backend_bt_read_success, btBasicInfo.toString()));
            }

            @Override
            public void onDeviceBTInfoReadFailed() {
                Log.d("【BT】-", getString(R.string.backend_bt_read_failed));
                showToast(getString(R.string.backend_bt_read_failed));
            }

            @Override
            public void onDeviceBTInfoReport(BTInfo btBasicInfo) {
                Log.d("【BT】-", getString(R.string.backend_bt_report, btBasicInfo.toString()));
                showToast(getString(R.string.backend_bt_report, btBasicInfo.toString()));
            }
        });

        // Register IDeviceBTConnectionListener for device BT connection status
        VPOperateManager.getInstance().registerBTConnectionListener(new IDeviceBTConnectionListener() {
            // This SDK-wide BT connection listener drives the status strip and, on disconnect, the
            // delayed auto-reconnect. onDestroy replaces it with null.
            @Override
            public void onDeviceBTConnecting() {
                Log.d("【BT】-", getString(R.string.backend_bt_connecting));
                showToast(getString(R.string.backend_bt_connecting));
                updateBluetoothStatus("connecting");
            }

            // On connect the manual flag is cleared, so a later unexpected drop reconnects again,
            // and the current address is stored as last_connected_device in app_settings.
            @Override
            public void onDeviceBTConnected() {
                Log.d("【BT】-", getString(R.string.backend_bt_connected));
                showToast(getString(R.string.backend_bt_connected));
                updateBluetoothStatus("connected");
                isManualDisconnect = false; // 重置手动断开标志
                
                // 保存连接的设备地址到SharedPreferences
                SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_connected_device", deviceaddress);
                editor.apply();
                Log.d(TAG, "设备地址已保存: " + deviceaddress);
            }

            // Order matters here. The status is shown first, then the persistent disabled flag and
            // the one-shot manual flag can each return before a reconnect is scheduled, and the
            // manual flag is consumed as it is read.
            @Override
            public void onDeviceBTDisconnected() {
                Log.d("【BT】-", getString(R.string.backend_bt_disconnected));
                Log.d(TAG, "onDeviceBTDisconnected()被调用，当前设备地址: " + deviceaddress);
                showToast(getString(R.string.backend_bt_disconnected));
                updateBluetoothStatus("disconnected");
                
                // 检查是否已禁用所有监听器（防止重连）
                if (isListenersDisabled) {
                    Log.d(TAG, "监听器已被禁用，跳过自动重连");
                    return;
                }
                
                // 检查是否是手动断开连接，如果是则不执行自动重连
                if (isManualDisconnect) {
                    Log.d(TAG, "手动断开连接，跳过自动重连");
                    // 重置标志
                    isManualDisconnect = false;
                    return;
                }
                
                // The reconnect runs one second later on the main looper. The flag is checked
                // again at that point because the BLE listener may schedule its own reconnect for
                // the same drop; if one attempt is still in progress, the later runnable is
                // skipped.
                Log.d(TAG, "蓝牙断开，开始自动重连...");
                // 延迟一秒后开始重连
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isAutoReconnecting) {
                autoReconnectBluetooth();
                } else {
                        Log.d(TAG, "已经在执行自动重连流程，跳过本次调用");
                    }
                }, 1000);
            }

            // A timeout only sets the status to disconnected and schedules no reconnect.
            @Override
            public void onDeviceBTConnectTimeout() {
                Log.d("【BT】-", getString(R.string.backend_bt_timeout));
                showToast(getString(R.string.backend_bt_timeout));
                updateBluetoothStatus("disconnected");
            }
        });

        // Raw notify frames are only passed to the base implementation; nothing here parses them.
        // onDestroy replaces this listener with null.
        VPOperateManager.getInstance().listenDeviceCallbackData(new IBleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                super.onNotify(service, character, value);
            }
        });

        // 添加BLE连接状态监听器，检测设备断开（BLE层）
        if (deviceaddress != null && !deviceaddress.isEmpty()) {
            // Registered only when an address is known, and kept in a field so disconnectDevice
            // and onDestroy can unregister it. The code treats status 16 as connected and 32 as
            // disconnected and ignores any other value.
            bleConnectStatusListener = new IABleConnectStatusListener() {
                @Override
                public void onConnectStatusChanged(String mac, int status) {
                    Log.d(TAG, "IABleConnectStatusListener - 连接状态变化: MAC=" + mac + ", status=" + status);
                    if (status == 16) { // 已连接
                        Log.d(TAG, "设备已连接（BLE层）");
                        updateBluetoothStatus("connected");
                        isManualDisconnect = false; // 重置手动断开标志
                    } else if (status == 32) { // 已断开
                        Log.d(TAG, "设备已断开（BLE层）");
                        updateBluetoothStatus("disconnected");
                        
                        // 检查服务是否在运行，如果在运行则停止采集
                        if (isServiceRunning) {
                            // The preference is recorded first. Clicking the collect button while
                            // isServiceRunning is true takes its stop branch, so collection ends
                            // before any reconnect is attempted.
                            isAutoMeasurePreferenceEnabled = true; // 记录自动测量偏好
                            btnAutoCollect.performClick(); // 模拟一键采集按钮点击，停止各进程
                        }
                        
                        // 检查是否已禁用所有监听器（防止重连）
                        if (isListenersDisabled) {
                            Log.d(TAG, "监听器已被禁用，跳过BLE层自动重连");
                            return;
                        }
                        
                        // 检查是否是手动断开连接，如果是则不执行自动重连
                        if (isManualDisconnect) {
                            Log.d(TAG, "手动断开连接，跳过BLE层自动重连");
                            // 重置标志
                            isManualDisconnect = false;
                            return;
                        }
                        
                        // 设备断开时，延迟一秒后尝试自动重连
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Same one-second delayed reconnect as in the BT listener. The first
                            // runnable to run sets isAutoReconnecting inside
                            // autoReconnectBluetooth, and while that attempt lasts the other
                            // runnable is skipped.
                            if (!isAutoReconnecting) {
                            autoReconnectBluetooth();
                            } else {
                                Log.d(TAG, "已经在执行自动重连流程，跳过本次调用");
                            }
                        }, 1000);
                    }
                }
            };

            VPOperateManager.getInstance().registerConnectStatusListener(deviceaddress, bleConnectStatusListener);
        } else {
            Log.d(TAG, "设备地址为空，无法注册BLE连接状态监听器");
        }

        
        // 在界面初始化后执行密码验证
        verifyDevicePassword(new OnPasswordVerifyCompleteListener() {
            // Personal info is synced only after password confirmation finishes. The listener runs
            // after a reply, after the timeout or after a failed start, so the sync is always
            // attempted.
            @Override
            public void onComplete() {
                setPersonalInfo();
            }
        });
    }

    /**
     * The heart-rate and temperature rows open their screens with the current address, and the
     * language row and settings icon open a dialog and a popup. Only the two navigation rows set a
     * message, so only they write a log line.
     */
    @Override
    public void onClick(View v) {
        String message = "";
        
        int id = v.getId();
        if (id == R.id.item_heart_rate_interface) {
            message = getString(R.string.message_heart_rate);
            // 跳转到HeartRateActivity
            Intent heartRateIntent = new Intent(MainFunctionsActivity.this, HeartRateActivity.class);
            heartRateIntent.putExtra("deviceaddress", deviceaddress);
            startActivity(heartRateIntent);
        } else if (id == R.id.item_temperature_measure) {
            message = getString(R.string.message_temperature);
            // 跳转到TemperatureActivity
            Intent temperatureIntent = new Intent(MainFunctionsActivity.this, TemperatureActivity.class);
            temperatureIntent.putExtra("deviceaddress", deviceaddress);
            startActivity(temperatureIntent);
        } else if (id == R.id.item_language_settings) {
            // 显示语言选择对话框
            showLanguageDialog();
        } else if (id == R.id.iv_settings) {
            showSettingsMenu();
        }
        
        // 仅在有消息时输出日志
        if (!message.isEmpty()) {
        Log.i(TAG, message);
        }
    }

    /**
     * Works as a toggle: a popup that is already showing is dismissed and nothing is rebuilt.
     * Otherwise a new popup is inflated each time, so the collect label matches isServiceRunning
     * at that moment.
     */
    private void showSettingsMenu() {
        if (settingsPopupWindow != null && settingsPopupWindow.isShowing()) {
            settingsPopupWindow.dismiss();
            return;
        }
        // 加载菜单布局
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_menu_settings, null);
        LinearLayout menuLanguageSettings = popupView.findViewById(R.id.menu_language_settings);
        LinearLayout menuAutoCollect = popupView.findViewById(R.id.menu_auto_collect);
        LinearLayout menuDisconnect = popupView.findViewById(R.id.menu_disconnect);
        menuLanguageSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
                settingsPopupWindow.dismiss();
            }
        });
        TextView tvAutoCollect = menuAutoCollect.findViewById(R.id.tv_menu_auto_collect);
        if (isServiceRunning) {
            tvAutoCollect.setText(R.string.menu_stop_auto_collect);
        } else {
            tvAutoCollect.setText(R.string.menu_auto_collect);
        }

        menuAutoCollect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the main collect button so the login check and the service start
                // and stop stay in one place.
                btnAutoCollect.performClick();
                settingsPopupWindow.dismiss();
            }
        });

        menuDisconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectDevice();
                settingsPopupWindow.dismiss();
            }
        });

        // 创建并显示PopupWindow
        settingsPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        settingsPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        settingsPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        int[] location = new int[2];
        ivSettings.getLocationOnScreen(location);
        // Places the popup 150 pixels left of the icon's screen x and 10 pixels below its bottom
        // edge. For example, an icon at (900, 60) with height 48 puts the popup at (750, 118).
        settingsPopupWindow.showAtLocation(ivSettings, Gravity.NO_GRAVITY, location[0] - 150, location[1] + ivSettings.getHeight() + 10);
    }
    
    /**
     * Index 0 is Chinese and 1 is English, and any saved value other than en preselects Chinese.
     * The choice is held in a one-element array because the anonymous listeners cannot assign a
     * local variable, and Cancel discards it.
     */
    private void showLanguageDialog() {
        // 创建语言选择对话框
        String[] languages = {getString(R.string.language_chinese), getString(R.string.language_english)};
        final int[] selectedLanguage = {1}; // 默认选择英语
        
        // 检查当前语言设置
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String currentLanguage = prefs.getString("language", "en");
        if (currentLanguage.equals("en")) {
            selectedLanguage[0] = 1; // 英语
        } else {
            selectedLanguage[0] = 0; // 中文
        }
        
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.language_dialog_title))
                .setSingleChoiceItems(languages, selectedLanguage[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedLanguage[0] = which;
                    }
                })
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 保存语言设置
                        String language = selectedLanguage[0] == 0 ? "zh" : "en";
                        SharedPreferences.Editor editor = getSharedPreferences("app_settings", MODE_PRIVATE).edit();
                        editor.putString("language", language);
                        editor.apply();
                        
                        // 设置应用语言
                        setAppLanguage(language);
                        
                        // 重启Activity以应用语言设置
                        recreate();
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }
    
    /**
     * Replaces the locale in this activity's Resources configuration in place. Only strings and
     * views loaded afterwards pick it up, which is why onCreate calls it before setContentView and
     * the dialog recreates the activity.
     */
    private void setAppLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        
        // setLocale exists from API 17; below that the public locale field is assigned directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new Locale(language));
        } else {
            configuration.locale = new Locale(language);
        }
        
        resources.updateConfiguration(configuration, displayMetrics);
    }

    // 更新测量状态，不再显示对话框
    private void postMeasurementDisplayUpdate() {
        // Can be called from any thread, including the broadcast receiver and the collect button's
        // failure path. The lifecycle is checked before posting and again inside the runnable,
        // because the activity may finish in between.
        Log.d(TAG, "postMeasurementDisplayUpdate方法被调用");
        // 检查Activity是否已销毁
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "Activity已销毁，跳过UI更新");
            return;
        }
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 再次检查Activity状态
                if (isFinishing() || isDestroyed()) {
                    Log.d(TAG, "Activity已销毁，跳过UI更新");
                    return;
                }
                
                // UI更新逻辑
                updateMainMeasurementDisplay();
            }
        });
    }

    /**
     * Runs on the UI thread and redraws only when all four views were found. Each value shows its
     * number or the not-obtained text according to its ready flag, and the time line is stamped
     * with the current local time, not the time of the measurement.
     */
    private void updateMainMeasurementDisplay() {
        // 检查Activity是否已销毁
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "Activity已销毁，跳过UI更新");
            return;
        }
        
        if (tvMeasurementStatus != null && tvHeartRateValue != null && tvTemperatureValue != null && tvMeasurementTime != null) {
            // 更新状态文本
            tvMeasurementStatus.setText(getString(R.string.measurement_wait));
            
            // 更新心率值
            if (isHeartRateReady) {
                tvHeartRateValue.setText(String.valueOf(currentHeartRate));
            } else {
                tvHeartRateValue.setText(getString(R.string.measurement_not_obtained));
            }
            
            // 更新体温值
            if (isTemperatureReady) {
                // One decimal place in the default locale. For example, 36.75 shows as 36.8, and
                // some locales use a comma instead of a period.
                tvTemperatureValue.setText(String.format("%.1f", currentTemperature));
            } else {
                tvTemperatureValue.setText(getString(R.string.measurement_not_obtained));
            }
            
            // 更新测量时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            tvMeasurementTime.setText(getString(R.string.measurement_time) + sdf.format(new Date()));
        }
    }

    /**
     * Undoes what onCreate registered: the local receiver, the BLE listener if it still exists,
     * and the SDK listeners, each replaced with null. Pending messages on both handlers are
     * dropped, and SDK auto-connect stays off.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(measurementCompleteReceiver);
        // The SDK keeps the listeners that onCreate registered, so they are released here.
        if (bleConnectStatusListener != null) {
            // Skipped after disconnectDevice, which has already unregistered this listener and set
            // the field to null.
            VPOperateManager.getInstance().unregisterConnectStatusListener(deviceaddress, bleConnectStatusListener);
        }
        VPOperateManager.getInstance().registerBTInfoListener(null);
        VPOperateManager.getInstance().registerBTConnectionListener(null);
        VPOperateManager.getInstance().listenDeviceCallbackData(null);
        VPOperateManager.getInstance().settingDeviceControlPhone(null);
        // 清理Handler
        progressHandler.removeCallbacksAndMessages(null);
        // mHandler holds toasts queued by sendMsg. Clearing it drops any toast not yet shown.
        mHandler.removeCallbacksAndMessages(null);
        // 重置标志
        isManualDisconnect = false;
        isListenersDisabled = false;
        // 保持SDK内置自动重连关闭
        VPOperateManager.getInstance().setAutoConnectBTBySdk(false);
        Log.d(TAG, "MainFunctionsActivity已销毁");
    }

    /**
     * Set from the precision-sleep entry of the function-support report during password
     * confirmation.
     */
    boolean isSleepPrecision = false;
    boolean isBloodCompositionOpen = false;

    /**
     * Last message obtained by sendMsg, reassigned on each call.
     */
    Message msg;
    /**
     * Handler on the main looper that shows each message's obj as a long toast. obj must be
     * non-null because toString is called on it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String info = msg.obj.toString();
            Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();

        }

    };
    
    // Write入口
    IBleWriteResponse writeResponse = new IBleWriteResponse() {
        // Shared write acknowledgement for every SDK write in this class, including profile sync,
        // battery and disconnect. Code 0 and any other code are only logged.
        @Override
        public void onResponse(int code) {
            Log.d(TAG, "Write response code: " + code);
            if (code == 0) {
                Log.d(TAG, "密码验证请求发送成功");
            } else {
                Log.d(TAG, "密码验证请求发送失败，错误码: " + code);
            }
        }
    };

    // 设备参数
    int watchDataDay = 3;
    int weatherStyle = 0;
    int contactMsgLength = 0; //通讯录最大个数
    int allMsgLenght = 4; //信息最大条数
    /**
     * Stays -1 until PwdData reports the device number.
     */
    private int deviceNumber = -1;//定义一个设备号默认值
    boolean isOadModel = false;
    /**
     * True only when the function-support report marks new sport calculation as SUPPORT; a null
     * value counts as not supported.
     */
    boolean isNewSportCalc = false;
    /**
     * Toggled by the watch's PTT enter and exit commands in listenDeviceCallbackData.
     */
    boolean isInPttModel = false;

    /**
     * Null until onCreate registers it with a known address, and set back to null by
     * disconnectDevice, so onDestroy unregisters it only if it is still active.
     */
    private IABleConnectStatusListener bleConnectStatusListener;

    //社交的监听
    ISocialMsgDataListener socialMsgDataListener = new ISocialMsgDataListener() {
        // Passed to confirmDevicePwd; both social-message callbacks only log the support data they
        // receive.
        @Override
        public void onSocialMsgSupportDataChange(FunctionSocailMsgData socailMsgData) {

            Log.i(TAG, "FunctionSocailMsgData:\n" + socailMsgData.toString());

        }

        @Override
        public void onSocialMsgSupportDataChange2(FunctionSocailMsgData socailMsgData) {

            Log.i(TAG, "FunctionSocailMsgData2:\n" + socailMsgData.toString());

        }
    };

    /**修改个人信息*/
    private void setPersonalInfo() {
        // Sends a fixed profile and, when the device answers with OPRATE_SUCCESS, starts
        // collection by clicking the collect button if it is not already running. A missing
        // address or write response returns before any write, and exceptions from the SDK call are
        // logged and not rethrown.
        Log.d(TAG, getString(R.string.message_set_personal_info));
        Log.d(TAG, "开始执行setPersonalInfo方法");
        
        try {
            if (deviceaddress == null || deviceaddress.isEmpty()) {
                Log.e(TAG, "设备地址无效，无法同步个人信息");
                return;
            }
            
            if (VPOperateManager.getInstance() == null) {
                Log.e(TAG, "VPOperateManager实例无效");
                return;
            }
            
            if (writeResponse == null) {
                Log.e(TAG, "writeResponse无效");
                return;
            }
            
            // The profile is hard-coded: ESex.MAN with 178, 60, 20 and 8000 in the constructor's
            // argument order.
            PersonInfoData personInfoData = new PersonInfoData(ESex.MAN, 178, 60, 20, 8000);
            Log.d(TAG, "准备同步的个人信息: " + personInfoData.toString());
            
        VPOperateManager.getInstance().syncPersonInfo (
                    writeResponse, new IPersonInfoDataListener() {
                        @Override
                        public void OnPersoninfoDataChange(EOprateStauts oprateStauts) {
                    Log.d(TAG, "同步个人信息回调执行:\n" + oprateStauts.toString());
                            // The status is compared by its string form, so only a status whose
                            // text is OPRATE_SUCCESS triggers the automatic start; any other
                            // status only logs.
                            if ("OPRATE_SUCCESS".equals(oprateStauts.toString())) {
                                Log.i(TAG, "自动点击");
                                // 如果服务未运行，则启动它
                                if (!isServiceRunning) {
                                    btnAutoCollect.performClick();
                    }
                }
            }
        }, personInfoData);
        Log.d(TAG, "syncPersonInfo方法调用成功");
        } catch (Exception e) {
            Log.e(TAG, "执行setPersonalInfo方法时发生异常: " + e.getMessage(), e);
        }
    }
    
    /**连接蓝牙*/
    private void connectBluetooth() {
        // Connects over classic BT to deviceaddress with a one-off listener. On connect it runs
        // the same password-then-profile chain as onCreate, while disconnect and timeout only
        // update the status and schedule no reconnect.
        Log.d(TAG, getString(R.string.message_connect_bluetooth));

        VPOperateManager.getInstance().connectBT(deviceaddress, new IDeviceBTConnectionListener() {
            @Override
            public void onDeviceBTConnecting() {
                Log.d("BT", getString(R.string.backend_bt_connecting));
                showToast(getString(R.string.backend_bt_connecting));
                updateBluetoothStatus("connecting");
            }

            @Override
            public void onDeviceBTConnected() {
                Log.d("BT", getString(R.string.backend_bt_connected));
                showToast(getString(R.string.backend_bt_connected));
                updateBluetoothStatus("connected");
                verifyDevicePassword(new OnPasswordVerifyCompleteListener() {
                    @Override
                    public void onComplete() {
                        setPersonalInfo();
                    }
                });
            }

            @Override
            public void onDeviceBTDisconnected() {
                Log.d("BT", getString(R.string.backend_bt_disconnected));
                showToast(getString(R.string.backend_bt_disconnected));
                updateBluetoothStatus("disconnected");
            }

            @Override
            public void onDeviceBTConnectTimeout() {
                Log.d("BT", getString(R.string.backend_bt_timeout));
                showToast(getString(R.string.backend_bt_timeout));
                updateBluetoothStatus("disconnected");
            }
        });
    }

    /**执行密码验证*/
    private void verifyDevicePassword() {
        verifyDevicePassword(null);
    }
    
    /**
     * Sends the password confirmation and fires the completion listener from one of these paths:
     * onPwdDataChange, a five-second timeout on the main looper, or directly when a precondition
     * fails or the call throws. As a side effect, the function-support listener copies device
     * capability values into the fields.
     */
    private void verifyDevicePassword(final OnPasswordVerifyCompleteListener verifyComplete) {
        Log.d(TAG, "执行设备密码验证");
        
        // 重要日志点1：方法执行开始
        Log.d(TAG, "开始执行verifyDevicePassword方法");
        
        try {
            // 重要日志点2：检查关键变量
            if (deviceaddress == null || deviceaddress.isEmpty()) {
                Log.e(TAG, "设备地址无效，无法进行密码验证");
                // The completion runs even when confirmation cannot start, so the chain continues
                // into setPersonalInfo, which then returns for the same missing address.
                if (verifyComplete != null) {
                    verifyComplete.onComplete();
                }
                return;
            }
            
            if (VPOperateManager.getInstance() == null) {
                Log.e(TAG, "VPOperateManager实例无效");
                if (verifyComplete != null) {
                    verifyComplete.onComplete();
                }
                return;
            }
            
            if (writeResponse == null) {
                Log.e(TAG, "writeResponse无效");
                if (verifyComplete != null) {
                    verifyComplete.onComplete();
                }
                return;
            }
            
            // 添加一个标志位，用于控制回调只执行一次
            final AtomicBoolean callbackExecuted = new AtomicBoolean(false);
            
            // 创建一个统一的回调处理方法，只执行一次
            final Runnable executeCallback = new Runnable() {
                @Override
                public void run() {
                    // compareAndSet lets exactly one of the timeout and the device reply through.
                    // With no listener the condition also passes, but there is then nothing to
                    // call.
                    if (callbackExecuted.compareAndSet(false, true) || verifyComplete == null) {
                        Log.d(TAG, "执行密码验证完成回调");
                        if (verifyComplete != null) {
                            verifyComplete.onComplete();
                        }
                    } else {
                        Log.d(TAG, "回调已经执行过，跳过本次执行");
                    }
                }
            };
            
            // Passed as the 24-hour flag in the confirmation call, and false here.
            boolean is24Hourmodel = false;
            Log.d(TAG, "准备执行密码验证，设备地址: " + deviceaddress);
            
            // 创建一个密码响应超时处理
            final android.os.Handler timeoutHandler = new android.os.Handler(Looper.getMainLooper());
            // For example, if no reply arrives within 5000 ms this runs the completion. A reply
            // after that finds the flag already set and skips the callback, though it still stores
            // the device number and versions.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!callbackExecuted.get()) {
                        Log.d(TAG, "密码验证超时，触发回调");
                        executeCallback.run();
                    }
                }
            }, 5000); // 5秒超时
            
            // 重要日志点3：准备调用confirmDevicePwd
            Log.d(TAG, "准备调用confirmDevicePwd方法");
            VPOperateManager.getInstance().confirmDevicePwd(
                    writeResponse, new IPwdDataListener() {
                @Override
                public void onPwdDataChange(PwdData pwdData) {
                    Log.i(TAG, "PwdData:\n" + pwdData.toString());
                    
                    // The device number and versions are stored and the timeout is cancelled
                    // before the completion runs, so setPersonalInfo starts with these fields
                    // filled.
                    deviceNumber = pwdData.getDeviceNumber();
                    deviceVersion = pwdData.getDeviceVersion();
                    deviceTestVersion = pwdData.getDeviceTestVersion();
                    
                    // 日志输出设备信息
                    Log.d(TAG, "设备号：" + deviceNumber + ",版本号：" + deviceVersion + ",测试版本号：" + deviceTestVersion);
                    
                    // 安全更新UI
                    if (titleBleInfo != null) {
                        titleBleInfo.setText("设备号：" + deviceNumber + ",版本号：" + deviceVersion + ",\n测试版本号：" + deviceTestVersion);
                    } else {
                        Log.e(TAG, "titleBleInfo为null，无法更新设备信息显示");
                    }
                    
                    // 取消超时处理
                    timeoutHandler.removeCallbacksAndMessages(null);
                    
                    // 专门为这个回调添加明确的日志
                    Log.d(TAG, "密码验证成功(onPwdDataChange)，准备执行回调");
                    
                    // 使用统一的回调执行方法
                    executeCallback.run();
                }
            }, new IDeviceFuctionDataListener() {

                @Override
                public void onFunctionSupportDataChange(FunctionDeviceSupportData functionSupport) {
                    Log.i(TAG, "FunctionDeviceSupportData:\n" + functionSupport.toString());

                    // A null value or anything other than SUPPORT leaves isNewSportCalc false.
                    EFunctionStatus newCalcSport = functionSupport.getNewCalcSport();
                    if (newCalcSport != null && newCalcSport.equals(EFunctionStatus.SUPPORT)) {
                        isNewSportCalc = true;
                    } else {
                        isNewSportCalc = false;
                    }

                    watchDataDay = functionSupport.getWathcDay();
                    weatherStyle = functionSupport.getWeatherStyle();
                    contactMsgLength = functionSupport.getContactMsgLength();
                    allMsgLenght = functionSupport.getAllMsgLength();
                    // Compared with ==, which is exact for enum constants; a null value also gives
                    // false.
                    isSleepPrecision = functionSupport.getPrecisionSleep() == EFunctionStatus.SUPPORT;
                }

                @Override
                public void onDeviceFunctionPackage1Report(DeviceFunctionPackage1 deviceFunctionSupportPackage1) {
                    Log.d(TAG, "onDeviceFunctionPackage1Report: " + deviceFunctionSupportPackage1.toString());
                }

                @Override
                public void onDeviceFunctionPackage2Report(DeviceFunctionPackage2 deviceFunctionSupportPackage2) {
                    Log.d(TAG, "onDeviceFunctionPackage2Report: " + deviceFunctionSupportPackage2.toString());
                }

                @Override
                public void onDeviceFunctionPackage3Report(DeviceFunctionPackage3 deviceFunctionSupportPackage3) {
                    Log.d(TAG, "onDeviceFunctionPackage3Report: " + deviceFunctionSupportPackage3.toString());
                }

                @Override
                public void onDeviceFunctionPackage4Report(DeviceFunctionPackage4 deviceFunctionSupportPackage4) {
                    Log.d(TAG, "onDeviceFunctionPackage4Report: " + deviceFunctionSupportPackage4.toString());
                }

                @Override
                public void onDeviceFunctionPackage5Report(DeviceFunctionPackage5 deviceFunctionSupportPackage5) {
                    Log.d(TAG, "onDeviceFunctionPackage5Report: " + deviceFunctionSupportPackage5.toString());
                }
            }
                    , socialMsgDataListener
                    , new ICustomSettingDataListener() {
                // Custom settings reported by the device are only logged. The call ends with the
                // fixed password string "0000" and the 24-hour flag.
                @Override
                public void OnSettingDataChange(CustomSettingData customSettingData) {
                    Log.d(TAG, "CustomSettingData:\n" + customSettingData.toString());
                }
            }, "0000", is24Hourmodel);
            
            // 重要日志点4：调用confirmDevicePwd返回
            Log.d(TAG, "confirmDevicePwd方法调用成功");
            
            // 添加额外日志，标记密码请求已发送
            Log.d(TAG, "密码验证请求已发送，等待设备响应...");
        } catch (Exception e) {
            // 重要日志点5：捕获并记录异常
            Log.e(TAG, "执行verifyDevicePassword方法时发生异常: " + e.getMessage(), e);
            // An exception thrown while preparing or sending still calls the completion here, so
            // the caller's chain continues.
            if (verifyComplete != null) {
                verifyComplete.onComplete();
            }
        }
    }

    /**开始心率测量*/
    private void startHeartRateMeasurement() {
        // Starts heart-rate detection on the watch. Each reading is only logged, and
        // stopHeartRateMeasurement ends detection with the same write response.
        Log.d(TAG, "执行心率测量开始");
        VPOperateManager.getInstance().startDetectHeart(writeResponse, new IHeartDataListener() {
            @Override
            public void onDataChange(HeartData heartData) {
                Log.i(TAG, "心率数据:\n" + heartData.toString());
            }
        });
    }

    /**结束心率测量*/
    private void stopHeartRateMeasurement() {
        Log.d(TAG, "执行心率测量结束");
        VPOperateManager.getInstance().stopDetectHeart(writeResponse);
    }

    /**开始体温测量*/
    private void startTemperatureMeasurement() {
        // Starts temperature detection, with each reading only logged.
        Log.d(TAG, "执行体温测量开始");
        VPOperateManager.getInstance().startDetectTempture(writeResponse, new ITemptureDetectDataListener() {
            @Override
            public void onDataChange(TemptureDetectData temptureDetectData) {
                Log.d(TAG, "startDetectTempture temptureDetectData:\n" + temptureDetectData.toString());
            }
        });
    }

    /**结束体温测量*/
    private void stopTemperatureMeasurement() {
        // Stopping also takes a listener, and any data it reports is logged.
        VPOperateManager.getInstance().stopDetectTempture(writeResponse, new ITemptureDetectDataListener() {
            @Override
            public void onDataChange(TemptureDetectData temptureDetectData) {
                Log.d(TAG, "stopDetectTempture temptureDetectData:\n" + temptureDetectData.toString());
            }
        });
    }

    /**获取设备电量*/
    private void getDeviceBattery() {
        // Example: a reported level of 3 becomes 3 × 25 = 75%, so each level step counts as 25
        // percent.
        VPOperateManager.getInstance().readBattery(writeResponse, new IBatteryDataListener() {
            @Override
            public void onDataChange(BatteryData batteryData) {
                int battery = batteryData.getBatteryLevel() * 25;
                String batteryString = "设备电量: " + battery + "%";
                Log.i(TAG, batteryString);
                
                // 更新TextView显示电池电量
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener may run off the main thread, so the label is set through
                        // runOnUiThread.
                        tvDeviceBattery.setText(batteryString);
                    }
                });
            }
        });
    }

    /**断开设备连接*/
    private void disconnectDevice() {
        // 设置手动断开标志，防止触发自动重连
        isManualDisconnect = true;
        // 设置监听器禁用标志，防止触发任何重连机制
        isListenersDisabled = true;
        
        // 禁用SDK内部自动重连
        VPOperateManager.getInstance().setAutoConnectBTBySdk(false);
        
        // 在断开连接前，取消BLE连接状态监听器，避免触发自动重连
        try {
            // The flags and SDK auto-connect are set before anything disconnects, so the callbacks
            // that the disconnect triggers skip reconnecting. The listener is unregistered only
            // when both the address and the listener exist, and clearing the field keeps onDestroy
            // from unregistering it again.
            if (deviceaddress != null && !deviceaddress.isEmpty() && bleConnectStatusListener != null) {
                VPOperateManager.getInstance().unregisterConnectStatusListener(deviceaddress, bleConnectStatusListener);
                Log.d(TAG, "已取消BLE连接状态监听器");
                // 设置为null，确保不会再触发回调
                bleConnectStatusListener = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "取消监听器时发生异常: " + e.getMessage());
        }
        
        // 停止自动测量服务
        try {
            // The service is stopped whatever isServiceRunning says; stopService on a service that
            // is not running has no effect.
            Intent newServiceIntent = new Intent(MainFunctionsActivity.this, NewDataCollectionService.class);
            stopService(newServiceIntent);
            Log.d(TAG, "已请求停止自动测量服务");
        } catch (Exception e) {
            Log.e(TAG, "停止自动测量服务失败: " + e.getMessage());
        }
        
        // Sends the watch-level disconnect first, then closes the classic BT link when an address
        // is known; the BT callbacks passed here only log.
        VPOperateManager.getInstance().disconnectWatch(writeResponse);
        
        // 断开BT连接
        if (deviceaddress != null && !deviceaddress.isEmpty()) {
            VPOperateManager.getInstance().disconnectBT(deviceaddress, new IDeviceBTConnectionListener() {
                @Override
                public void onDeviceBTConnecting() {
                    Log.d(TAG, "BT设备连接中");
                }
                
                @Override
                public void onDeviceBTConnected() {
                    Log.d(TAG, "BT设备已连接");
                }
                
                @Override
                public void onDeviceBTDisconnected() {
                    Log.d(TAG, "BT设备已断开");
                }
                
                @Override
                public void onDeviceBTConnectTimeout() {
                    Log.d(TAG, "BT设备连接超时");
                }
            });
        }
        
        // Returns to MainActivity with isClear set to 1. CLEAR_TOP removes activities above an
        // existing MainActivity, and finish closes this screen, which leads to onDestroy's
        // cleanup.
        Intent intent = new Intent(MainFunctionsActivity.this, MainActivity.class);
        intent.putExtra("isClear", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**手表反馈或触发的指令回调*/
    public void listenDeviceCallbackData() {
        // Registers the handler for commands the watch sends to the phone. Only the PTT enter and
        // exit callbacks change state; the others only log.
        VPOperateManager.getInstance().settingDeviceControlPhone(new IDeviceControlPhoneModelState() {
            @Override
            public void inPttModel() {
                isInPttModel = true;
                Log.d(TAG, "手表提示:手表进入ptt模式\n");
            }

            @Override
            public void outPttModel() {
                isInPttModel = false;
                Log.d(TAG, "手表提示:手表退出ptt模式\n");
            }

            @Override
            public void rejectPhone() {
                Log.d(TAG, "手表提示:请挂断来电\n");
            }

            @Override
            public void cliencePhone() {
                Log.d(TAG, "手表提示:请来电静音\n");
            }

            @Override
            public void appAnswerCall() {
                Log.d(TAG, "手表提示:手机接听来电\n");
            }

            // The action value is received but not read; the log text is fixed.
            @Override
            public void knocknotify(int action) {
                Log.d(TAG, "手表提示:敲击提醒，1表示单击，2表示双击\n");
            }

            @Override
            public void sos() {
                Log.d(TAG, "手表提示:sos\n");
            }

            @Override
            public void nextMusic() {
                Log.d(TAG, "手表提示:下一曲\n");
            }

            @Override
            public void previousMusic() {
                Log.d(TAG, "手表提示:上一曲\n");
            }

            @Override
            public void pauseAndPlayMusic() {
                Log.d(TAG, "手表提示:暂停和播放\n");
            }

            @Override
            public void pauseMusic() {
                Log.d(TAG, "手表提示:暂停\n");
            }

            @Override
            public void playMusic() {
                Log.d(TAG, "手表提示:播放\n");
            }

            @Override
            public void voiceUp() {
                Log.d(TAG, "手表提示:调高音量\n");
            }

            @Override
            public void voiceDown() {
                Log.d(TAG, "手表提示:调低音量\n");
            }

            @Override
            public void oprateMusicSuccess() {
                Log.d(TAG, "手表提示:音乐相关的操作成功了\n");
            }

            @Override
            public void oprateMusicFail() {
                Log.d(TAG, "手表提示:音乐相关的操作失败了\n");
            }
        });
    }

    /** 提示*/
    private void showToast(String content) {
        ToastUtil.show(content);
    }

    /**
     * Wraps a string in a pooled Message with the given type as what and queues it to mHandler,
     * which shows obj as a toast; the handler does not read what.
     */
    private void sendMsg(String messageData, int type) {
        msg = Message.obtain();

        msg.what = type;

        msg.obj = messageData;

        mHandler.sendMessage(msg);

    }

    /**
     * 更新蓝牙连接状态显示
     * @param status 连接状态: "connected", "disconnected", "connecting"
     */
    private void updateBluetoothStatus(String status) {
        // Posting to the UI thread lets SDK callbacks and the reconnect worker call this from any
        // thread. An unknown status matches no case and leaves the views as they are, and a null
        // status would throw inside the posted runnable, because a switch on a String calls
        // hashCode.
        runOnUiThread(() -> {
            switch (status) {
                case "connected":
                    tvBluetoothStatus.setText(getString(R.string.bluetooth_status_connected));
                    // 隐藏加载动画
                    pbBluetoothLoading.setVisibility(View.GONE);
                    tvBluetoothStatus.setVisibility(View.VISIBLE);
                    break;
                case "disconnected":
                    tvBluetoothStatus.setText(getString(R.string.bluetooth_status_disconnected));
                    // 隐藏加载动画
                    pbBluetoothLoading.setVisibility(View.GONE);
                    tvBluetoothStatus.setVisibility(View.VISIBLE);
                    break;
                case "connecting":
                    tvBluetoothStatus.setText(getString(R.string.bluetooth_status_connecting));
                    // 显示加载动画
                    pbBluetoothLoading.setVisibility(View.VISIBLE);
                    tvBluetoothStatus.setVisibility(View.VISIBLE);
                    break;
            }
        });
    }

    /**
     * 自动重连蓝牙
     */
    private void autoReconnectBluetooth() {
        // 防止并发调用
        // Checked and set on the main thread, where both disconnect callbacks call this, so a
        // second call cannot pass the check before the first sets the flag.
        if (isAutoReconnecting) {
            Log.d(TAG, "已经在执行自动重连流程，跳过本次调用");
            return;
        }
        // Set before the worker starts and cleared only in the worker's finally block, so the flag
        // covers the whole attempt, including the wait for connect results.
        isAutoReconnecting = true;
        // 异步执行重连逻辑，避免阻塞主线程
        new Thread(() -> {
            // The worker makes one connect attempt to the SDK's current address rather than
            // deviceaddress. It blocks on a latch until the result arrives, then runs password
            // confirmation on success or shows failure toasts.
            try {
                runOnUiThread(() -> {
                    Log.d(TAG, "开始蓝牙自动重连流程...");
                    // 更新UI状态为重连中
                    updateBluetoothStatus("connecting");
                });
                
                // 获取当前设备地址（使用SDK提供的方法获取最新地址）
                String targetDeviceAddress = VPOperateManager.getCurrentDeviceAddress();
                
                // With no current address there is nothing to connect to, so the status goes back
                // to disconnected and the finally block clears the flag.
                if (targetDeviceAddress == null || targetDeviceAddress.isEmpty()) {
                    Log.d(TAG, "没有保存的设备地址，无法自动重连");
                    runOnUiThread(() -> {
                        updateBluetoothStatus("disconnected");
                    });
                    return;
                }
                
                Log.d(TAG, "目标重连设备地址: " + targetDeviceAddress);
                
                // 直接连接，只尝试一次
                boolean reconnectionSuccess = false;
                
                // The bound of 1 allows one attempt. With a larger bound, each failure is followed
                // by a two-second sleep before the next try.
                for (int i = 0; i < 1; i++) {
                    Log.d(TAG, "尝试直接连接（第 " + (i + 1) + " 次）");
                    // 使用CountDownLatch等待连接结果
                    final CountDownLatch connectLatch = new CountDownLatch(1);
                    // For example, a failed connect counts the latch down at once, while a
                    // successful one only sets connectSuccess and the wait continues until
                    // notifyState counts it down.
                    final AtomicBoolean connectSuccess = new AtomicBoolean(false);
                    
                    // The connection result arrives through these callbacks. connectState marks
                    // success or releases the waiting worker on failure, and notifyState releases
                    // it once the watch's frames flow.
                    VPOperateManager.getInstance().connectDevice(targetDeviceAddress, getString(R.string.unknown_device_name), new IConnectResponse() {
                        @Override
                        public void connectState(int code, @org.jetbrains.annotations.Nullable BleGattProfile profile, boolean isoadModel) {
                            if (code == 0) {
                                Log.d(TAG, "直接重连成功！");
                                connectSuccess.set(true);
                                // 更新UI状态
                                runOnUiThread(() -> {
                                    // deviceaddress takes the reconnected address, so later
                                    // disconnect, navigation and profile sync use it.
                                    deviceaddress = targetDeviceAddress;
                                    updateBluetoothStatus("connected");
                                    showToast(getString(R.string.bluetooth_reconnected));
                                });
                            } else {
                                Log.d(TAG, "直接重连失败，错误码: " + code);
                                connectLatch.countDown();
                            }
                        }
                    }, new INotifyResponse() {
                        @Override
                        public void notifyState(int state) {
                            if (state == 0) {
                                Log.d(TAG, "监听成功-可进行其他操作");
                            } else {
                                Log.d(TAG, "监听失败，错误码: " + state);
                            }
                            connectLatch.countDown();
                        }
                    });
                    
                    // 等待连接结果
                    try {
                        // Blocks this worker thread until a failed connect or notifyState counts
                        // down the latch.
                        connectLatch.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt status; the loop then checks connectSuccess as
                        // usual.
                        Thread.currentThread().interrupt();
                    }
                    
                    if (connectSuccess.get()) {
                        reconnectionSuccess = true;
                        break;
                    }
                    
                    // 如果连接失败，等待2秒后再尝试
                    Thread.sleep(2000);
                }
                
                // Success leads into the same password-then-profile sequence used at startup,
                // called here from the worker thread.
                if (reconnectionSuccess) {
                    Log.d(TAG, "自动重连成功完成");
                    verifyDevicePassword(new OnPasswordVerifyCompleteListener() {
                        @Override
                        public void onComplete() {
                            setPersonalInfo();
                        }
                    });
                } else {
                    // 直接连接总是失败，提示用户设备暂时无法连接
                    runOnUiThread(() -> {
                        showToast(getString(R.string.device_temporarily_unavailable));
                        updateBluetoothStatus("disconnected");
                    });
                    Log.d(TAG, "所有重连尝试都已失败");
                    runOnUiThread(() -> {
                        updateBluetoothStatus("disconnected");
                        showToast("无法重新连接蓝牙设备，请手动连接");
                    });
                }
                
            } catch (Exception e) {
                // Exceptions from Thread.sleep or the SDK end up here. The status is reset and the
                // message is toasted, and the finally block still clears the flag.
                Log.e(TAG, "自动重连失败: " + e.getMessage());
                runOnUiThread(() -> {
                    updateBluetoothStatus("disconnected");
                    showToast("自动重连异常: " + e.getMessage());
                });
            } finally {
                // 重置重连标志位
                isAutoReconnecting = false;
                Log.d(TAG, "自动重连流程结束，重置重连标志位");
            }
        }).start();
    }

}

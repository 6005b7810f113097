/*
 * Runs a foreground service that repeats a measurement round on its own handler thread: it starts
 * heart-rate detection through VPOperateManager, switches to temperature detection after 30
 * seconds, stops that 20 seconds later, reports, and schedules the next round 10 seconds on. The
 * two listeners parse each reading from toString text into shared fields and set a ready flag,
 * which each round clears at its start and after reporting. Reporting sends a local broadcast
 * while the service runs and posts a JSON record to a fixed endpoint on a new thread.
 * onStartCommand starts the loop once; onDestroy clears the running flag and stops both
 * detections.
 */
package com.velrivia.vpdemo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.inuker.bluetooth.library.utils.StringUtils;
import com.velrivia.vpdemo.R;
import com.velrivia.vpdemo.activity.MainFunctionsActivity;
import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.data.IHeartDataListener;
import com.veepoo.protocol.listener.data.ITemptureDetectDataListener;
import com.veepoo.protocol.model.datas.HeartData;
import com.veepoo.protocol.model.datas.TemptureDetectData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 新版数据收集服务
 * 功能：定期收集体温和心率数据
 */
public class NewDataCollectionService extends Service {
    private static final String TAG = "NewDataCollectionService";
    /**
     * Gap between the end of one round and the start of the next; the detection windows are timed
     * separately in startMeasurements, so a full cycle lasts about 30 + 20 + 10 = 60 seconds.
     */
    private static final long MEASUREMENT_INTERVAL = 10 * 1000; // 10秒
    private static final long MEASUREMENT_DURATION = 10 * 1000;
    /**
     * Every round posts to this address, whatever was read, and each attempt opens a new
     * connection to it.
     */
    private static final String SERVER_URL = "https://data-collector.example/iot/device/d1/listen";

    // 通知相关常量
    private static final String CHANNEL_ID = "new_data_collection";
    private static final String CHANNEL_NAME = "新版数据收集服务";
    /**
     * All three startForeground attempts in onCreate use this id, so a fallback notification takes
     * the place of an earlier one rather than adding a second.
     */
    private static final int NOTIFICATION_ID = 2001;

    /**
     * Set once in onCreate and never replaced; startMeasurements and measurementTask skip
     * detection and only reschedule while it is null.
     */
    private VPOperateManager mVPOperateManager;
    private IBleWriteResponse writeResponse;
    private IHeartDataListener heartDataListener;
    private ITemptureDetectDataListener temperatureDataListener;
    /**
     * Bound to the DataCollectionThread looper, so measurementTask, both delayed stop steps,
     * processCollectedData and scheduleNextMeasurement all run one after another on that single
     * thread.
     */
    private Handler mHandler;
    private Looper mServiceLooper;
    /**
     * Gates the loop: onStartCommand posts the first round only while it is false,
     * scheduleNextMeasurement posts only while it is true, and onDestroy clears it so a step
     * already executing neither broadcasts nor reschedules.
     */
    private final AtomicBoolean isServiceRunning = new AtomicBoolean(false);
    private final AtomicBoolean isMeasuring = new AtomicBoolean(false);

    // 当前测量数据
    private int currentHeartRate = 0;
    private float currentTemperature = 0.0f;

    // 数据收集标志位
    private boolean isHeartRateReady = false;
    /**
     * Set only after a successful parse and cleared both at the start of each round and after each
     * report, so true means the value arrived during the current round.
     */
    private boolean isTemperatureReady = false;

    // 格式化时间
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "=== 服务创建 ===");

        // 初始化HandlerThread
        HandlerThread thread = new HandlerThread("DataCollectionThread");
        // getLooper waits for a started thread's looper and returns null for a thread that was
        // never started, so start must come first.
        thread.start();
        mServiceLooper = thread.getLooper();
        mHandler = new Handler(mServiceLooper);

        // 初始化监听器
        initializeListeners();

        // 初始化VPOperateManager
        initializeVPOperateManager();
        
        // 启动前台服务
        try {
            // Fallback chain: the full notification, then the minimal one if that came back null,
            // and if startForeground throws, a bare Notification; every failure is only logged and
            // onCreate carries on.
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
                Log.d(TAG, "前台服务启动成功");
            } else {
                Log.e(TAG, "通知创建失败，无法启动前台服务");
                // 尝试使用最小化的通知
                Notification minimalNotification = createMinimalNotification();
                if (minimalNotification != null) {
                    startForeground(NOTIFICATION_ID, minimalNotification);
                    Log.d(TAG, "使用最小化通知启动前台服务成功");
                } else {
                    Log.e(TAG, "最小化通知也创建失败，前台服务启动失败");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "启动前台服务时出错: " + e.getMessage(), e);
            // 尝试使用空通知
            try {
                Notification fallbackNotification = new Notification();
                startForeground(NOTIFICATION_ID, fallbackNotification);
                Log.d(TAG, "使用空通知启动前台服务成功");
            } catch (Exception ex) {
                Log.e(TAG, "所有前台服务启动尝试都失败: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "=== 服务启动 ===");

        // Repeated start requests land here too; without this check each one would post another
        // measurementTask and two interleaved loops would share the handler and the reading
        // fields.
        if (!isServiceRunning.get()) {
            isServiceRunning.set(true);
            mHandler.post(measurementTask);
            Log.d(TAG, "服务已启动，开始定期测量");
        } else {
            Log.d(TAG, "服务已经在运行中");
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with the flag false, so the next start request begins the loop again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "=== 服务销毁 ===");

        // 1. 首先设置标志位，停止所有任务
        isServiceRunning.set(false);
        isMeasuring.set(false);

        // 2. 立即清理Handler和Looper
        if (mHandler != null) {
            // Drops any queued round and the pending delayed stop steps; a step already executing
            // is not interrupted, which is why the flags are cleared before this.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mServiceLooper != null) {
            // quitSafely still runs messages already due but discards delayed ones, and any later
            // post to this handler is refused instead of queued.
            mServiceLooper.quitSafely();
        }

        // 3. 清理其他资源
        stopMeasurements();

        // 4. 停止前台服务
        stopForeground(true);

        Log.d(TAG, "服务已完全销毁");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; returning null means no client can bind to it.
        return null;
    }

    /**
     * Builds the three callbacks once; startMeasurements and stopMeasurements pass these same
     * instances to every start and stop call on the manager.
     */
    private void initializeListeners() {
        Log.d(TAG, "开始初始化监听器");

        // 初始化BLE操作监听器
        writeResponse = code -> Log.d(TAG, "BLE操作响应: " + code);

        // 初始化心率数据监听器
        heartDataListener = new IHeartDataListener() {
            @Override
            public void onDataChange(HeartData heartData) {
                // The reading is taken from the toString text rather than from accessors, so
                // parseHeartRateData depends on the text layout of HeartData.
                try {
                    // 获取心率数据
                    String heartRateData = heartData.toString();
                    Log.d(TAG, "收到心率数据: " + heartRateData);

                    // 解析心率数据
                    String[] heartRateInfo = parseHeartRateData(heartRateData);
                    // A null or wrongly sized result leaves both the previous value and the ready
                    // flag as they were.
                    if (heartRateInfo != null && heartRateInfo.length == 2) {
                        String heartStatus = heartRateInfo[0];
                        String heartRateValue = heartRateInfo[1];
                        Log.d(TAG, "解析心率状态: " + heartStatus + ", 心率值字符串: " + heartRateValue);

                        // 确保心率值不为空
                        if (StringUtils.isNotBlank(heartRateValue)) {
                            try {
                                // The value must be a plain integer: "72" gives 72, while "72.5"
                                // or any text throws NumberFormatException, which is logged and
                                // leaves the ready flag unchanged.
                                currentHeartRate = Integer.parseInt(heartRateValue.trim());
                                isHeartRateReady = true; // 标记心率数据已准备好
                                Log.d(TAG, "解析到心率: " + currentHeartRate + " BPM");
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "心率值转换为数字失败: " + heartRateValue, e);
                            }
                        } else {
                            Log.d(TAG, "心率值字符串为空或空白");
                        }
                    } else {
                        Log.d(TAG, "解析心率数据返回null或长度不足");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理心率数据时出错: " + e.getMessage(), e);
                }
            }
        };

        // 初始化体温数据监听器
        temperatureDataListener = new ITemptureDetectDataListener() {
            @Override
            public void onDataChange(TemptureDetectData tempData) {
                try {
                    // 获取体温数据
                    String tempDataStr = tempData.toString();
                    Log.d(TAG, "收到体温数据: " + tempDataStr);

                    // 使用parseTemperatureData方法解析体温数据
                    String[] tempInfo = parseTemperatureData(tempDataStr);
                    // All three checks must pass before parsing; "36.5" gives 36.5f, while text
                    // that is not a number makes parseFloat throw into the catch below, leaving
                    // the previous value and flag in place.
                    if (tempInfo != null && tempInfo.length == 2 && StringUtils.isNotBlank(tempInfo[1])) {
                        currentTemperature = Float.parseFloat(tempInfo[1].trim());
                        isTemperatureReady = true; // 标记体温数据已准备好
                        Log.d(TAG, "解析到体温: " + currentTemperature + " °C");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析体温数据失败: " + e.getMessage());
                }
            }
        };

        Log.d(TAG, "监听器初始化完成");
    }

    /**
     * getInstance is stored before init, so the field is non-null even when init throws; it stays
     * null only when getInstance returns null or throws.
     */
    private void initializeVPOperateManager() {
        try {
            Log.d(TAG, "开始初始化VPOperateManager");
            mVPOperateManager = VPOperateManager.getInstance();
            if (mVPOperateManager != null) {
                Log.d(TAG, "获取VPOperateManager实例成功");
                mVPOperateManager.init(this);
                Log.d(TAG, "VPOperateManager初始化成功");

                Log.d(TAG, "VPOperateManager初始化完成，将在测量时验证连接状态");
            } else {
                Log.e(TAG, "VPOperateManager初始化失败：获取实例为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化VPOperateManager时出错: " + e.getMessage(), e);
        }
    }
    
    /**
     * 创建最小化的通知（用于后台服务）
     */
    private Notification createMinimalNotification() {
        // Registers the channel itself before building, so it does not rely on createNotification
        // having done so; if registering throws, it builds without a channel instead.
        try {
            // 使用系统默认图标，确保一定存在
            int iconResId = android.R.drawable.ic_menu_info_details;
            
            Notification.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    NotificationChannel channel = new NotificationChannel(
                            CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_LOW
                    );
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                    builder = new Notification.Builder(this, CHANNEL_ID);
                } catch (Exception e) {
                    Log.e(TAG, "创建通知渠道失败，使用无渠道通知", e);
                    builder = new Notification.Builder(this);
                }
            } else {
                builder = new Notification.Builder(this);
            }
            
            // No content intent is set, so tapping this notification does nothing; the method
            // returns null only when building throws.
            return builder
                    .setContentTitle("数据服务")
                    .setContentText("运行中")
                    .setSmallIcon(iconResId)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "创建最小化通知失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        // On Android 8.0 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is registered before anything is built.
        try {
            // 首先创建通知渠道（Android 8.0+）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW // 使用低重要性，避免通知声音
                );
                channel.setDescription("每隔10秒自动收集体温和心率数据");
                channel.enableLights(false);
                channel.enableVibration(false);
                
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "通知渠道创建成功");
                } else {
                    Log.e(TAG, "获取NotificationManager失败");
                }
            }
            
            // 创建Intent用于点击通知时打开应用
            int iconResId = android.R.drawable.ic_menu_info_details; // 使用系统默认图标，确保一定存在
            
            Intent notificationIntent = new Intent(this, MainFunctionsActivity.class);
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
            // removes the app's existing task so a tap opens a fresh MainFunctionsActivity.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            // 根据Android版本选择合适的PendingIntent标志
            int flags;
            // From Android 12 a PendingIntent must declare its mutability or creation throws;
            // older versions use UPDATE_CURRENT, which refreshes an existing matching
            // PendingIntent instead of keeping its old data.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    flags
            );

            // 构建通知
            Notification.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            
            Notification notification = builder
                    .setContentTitle("新版数据收集服务")
                    .setContentText("正在后台收集数据...")
                    .setSmallIcon(iconResId)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_LOW) // 低优先级，避免打扰用户
                    .build();

            Log.d(TAG, "通知创建成功，使用系统默认图标");

            return notification;
        } catch (Exception e) {
            // The catch degrades in two steps: the app's launcher icon without a content intent,
            // then an empty Notification when even that build throws.
            Log.e(TAG, "创建通知时出错: " + e.getMessage(), e);
            
            // 即使出错也尝试返回一个基础的通知，使用应用自身的图标
            int fallbackIconResId = R.mipmap.ic_launcher; // 使用应用自身的图标作为备用
            try {
                Notification.Builder fallbackBuilder;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    fallbackBuilder = new Notification.Builder(this, CHANNEL_ID);
                } else {
                    fallbackBuilder = new Notification.Builder(this);
                }
                
                return fallbackBuilder
                        .setContentTitle("数据收集服务")
                        .setContentText("正在运行...")
                        .setSmallIcon(fallbackIconResId)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .build();
            } catch (Exception e2) {
                Log.e(TAG, "创建备用通知时也出错: " + e2.getMessage(), e2);
                // 最后的备用方案：创建最简单的通知
                return new Notification();
            }
        }
    }

    /**
     * Runs on the handler thread; each missing piece reschedules before returning, so it delays
     * the loop by one interval rather than ending it.
     */
    private void startMeasurements() {
        try {
            if (mVPOperateManager == null) {
                Log.e(TAG, "VPOperateManager未初始化，跳过本次测量");
                scheduleNextMeasurement();
                return;
            }

            if (writeResponse == null) {
                Log.e(TAG, "writeResponse未初始化，跳过本次测量");
                scheduleNextMeasurement();
                return;
            }

            if (heartDataListener == null) {
                Log.e(TAG, "heartDataListener未初始化，跳过本次测量");
                scheduleNextMeasurement();
                return;
            }

            if (temperatureDataListener == null) {
                Log.e(TAG, "temperatureDataListener未初始化，跳过本次测量");
                scheduleNextMeasurement();
                return;
            }

            // Timeline of one round: heart detection for 30 s, then temperature detection for 20
            // s, then processing; the nested postDelayed calls make the second detection start
            // only after the first is stopped.
            Log.d(TAG, "=== 开始心率测量 ===");

            // 开始心率测量
            mVPOperateManager.startDetectHeart(writeResponse, heartDataListener);

            // 30秒后停止心率测量，然后启动体温测量
            mHandler.postDelayed(() -> {
                try {
                    // 再次检查VPOperateManager是否可用
                    if (mVPOperateManager == null || writeResponse == null) {
                        return;
                    }

                    // The heart stop is issued before the temperature start so the two detections
                    // never run at the same time.
                    mVPOperateManager.stopDetectHeart(writeResponse);
                    Log.d(TAG, "心率测量结束");

                    // 开始体温测量
                    Log.d(TAG, "=== 开始体温测量 ===");
                    mVPOperateManager.startDetectTempture(writeResponse, temperatureDataListener);

                    // 20秒后停止体温测量
                    mHandler.postDelayed(() -> {
                        try {
                            // 再次检查VPOperateManager是否可用
                            if (mVPOperateManager == null || writeResponse == null || temperatureDataListener == null) {
                                return;
                            }

                            mVPOperateManager.stopDetectTempture(writeResponse, temperatureDataListener);
                            Log.d(TAG, "体温测量结束");

                            // 处理收集到的数据
                            processCollectedData();

                            // 标记测量完成
                            isMeasuring.set(false);

                            // 安排下一次测量
                            scheduleNextMeasurement();
                        } catch (Exception e) {
                            // Each failure path clears isMeasuring and reschedules, so one failing
                            // round does not stop the loop.
                            Log.e(TAG, "停止体温测量失败: " + e.getMessage(), e);
                            isMeasuring.set(false);
                            scheduleNextMeasurement();
                        }
                    }, 20000);
                } catch (Exception e) {
                    Log.e(TAG, "停止心率测量失败: " + e.getMessage(), e);
                    isMeasuring.set(false);
                    scheduleNextMeasurement();
                }
            }, 30000);
        } catch (Exception e) {
            Log.e(TAG, "启动测量失败: " + e.getMessage(), e);
            isMeasuring.set(false);
            scheduleNextMeasurement();
        }
    }

    /**
     * Called from onDestroy without knowing which phase the round was in, so it stops both
     * detections, each in its own try so a failure stopping one does not skip the other.
     */
    private void stopMeasurements() {
        try {
            // 清理Handler消息
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            // 停止VPOperateManager测量
            if (mVPOperateManager != null) {
                try {
                    mVPOperateManager.stopDetectHeart(writeResponse);
                    Log.d(TAG, "停止心率测量");
                } catch (Exception e) {
                    Log.e(TAG, "停止心率测量失败: " + e.getMessage());
                }

                try {
                    mVPOperateManager.stopDetectTempture(writeResponse, temperatureDataListener);
                    Log.d(TAG, "停止体温测量");
                } catch (Exception e) {
                    Log.e(TAG, "停止体温测量失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "停止测量失败: " + e.getMessage());
        }
    }

    /**
     * currentHeartRate and currentTemperature are never reset. When a ready flag is false, the
     * broadcast carries the last one parsed in an earlier round, or 0 before any, and the server
     * gets an empty value.
     */
    private void processCollectedData() {
        // dateFormat is used only on the handler thread; the upload thread builds its own
        // formatter on each attempt.
        String currentTime = dateFormat.format(new Date());
        Log.d(TAG, "=== 处理收集的数据 === " + currentTime);
        Log.d(TAG, "心率: " + (isHeartRateReady ? currentHeartRate : "未获取") + " BPM");
        Log.d(TAG, "体温: " + (isTemperatureReady ? currentTemperature : "未获取") + " °C");

        // 检查服务是否还在运行，运行中才发送广播将数据传递到主界面
        if (isServiceRunning.get()) {
            // The ready flags go with the values so receivers can tell fresh readings from
            // carried-over ones. The server payload below sends only fresh ones.
            Log.d(TAG, "准备发送测量数据广播");
            // A LocalBroadcastManager broadcast reaches only receivers registered in this app's
            // process, under this exact action string.
            Intent broadcastIntent = new Intent("com.velrivia.vpdemo.ACTION_MEASUREMENT_COMPLETE");
            broadcastIntent.putExtra("heart_rate", currentHeartRate);
            broadcastIntent.putExtra("temperature", currentTemperature);
            broadcastIntent.putExtra("heart_rate_ready", isHeartRateReady);
            broadcastIntent.putExtra("temperature_ready", isTemperatureReady);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Log.d(TAG, "测量数据广播已发送");
        } else {
            Log.d(TAG, "服务已停止，跳过发送广播");
        }

        // 发送数据到服务器（所有数据都发送）
        sendDataToServer(isHeartRateReady ? currentHeartRate : null, isTemperatureReady ? currentTemperature : null);

        // 重置数据准备标志位
        isHeartRateReady = false;
        isTemperatureReady = false;
    }

    /**
     * Each call starts a new thread, so a slow upload never holds up the handler thread; up to
     * three attempts are made, but only an IOException leads to another one, while a non-2xx
     * status or any other exception ends the loop at once.
     */
    private void sendDataToServer(Integer heartRate, Float temperature) {
        // 在新线程中执行HTTP请求
        new Thread(() -> {
            // 重试机制
            int maxRetries = 3;
            int retryCount = 0;
            boolean success = false;

            while (retryCount < maxRetries && !success) {
                HttpURLConnection connection = null;
                OutputStream os = null;
                InputStream inputStream = null;

                try {
                    // 获取workerCode（从SharedPreferences中获取）
                    SharedPreferences prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
                    // An unset employee_id sends an empty workerCode rather than skipping the
                    // upload.
                    String workerCode = prefs.getString("employee_id", "");

                    // 获取当前时间（ISO 8601格式）
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // Local wall-clock time with no zone offset and no milliseconds, formatted
                    // afresh on every attempt, so a retry carries the time of that attempt.
                    String timestamp = sdf.format(new Date());

                    // 创建JSON数据
                    JSONObject data = new JSONObject();
                    data.put("datetime", timestamp);  // 包含时间戳在JSON body中
                    data.put("ic", "");  // 留空
                    data.put("workerCode", workerCode);  // 工号
                    data.put("name", "");  // 留空
                    // Both numbers are sent as JSON strings, not numbers, and one not read this
                    // round is left empty like ic and name.
                    data.put("heartRate", heartRate == null ? "" : String.valueOf(heartRate));
                    data.put("temp", temperature == null ? "" : String.valueOf(temperature));

                    String jsonData = data.toString();
                    Log.d(TAG, "准备发送数据 (尝试 " + (retryCount + 1) + "/" + maxRetries + "): " + jsonData);

                    Log.d(TAG, "发送到服务器地址: " + SERVER_URL);
                    URL url = new URL(SERVER_URL);
                    connection = (HttpURLConnection) url.openConnection();

                    // 配置请求
                    connection.setRequestMethod("POST");
                    // The body is encoded as UTF-8 below, matching the charset declared here.
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");  // 添加User-Agent
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // With both timeouts at 15 s, one attempt can take about 30 s before an
                    // IOException moves on to the next.
                    connection.setConnectTimeout(15000); // 连接超时15秒
                    connection.setReadTimeout(15000); // 读取超时15秒
                    // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and
                    // ends the attempts.
                    connection.setInstanceFollowRedirects(false);  // 禁用自动重定向
                    connection.setUseCaches(false);  // 禁用缓存

                    // 发送数据
                    byte[] jsonBytes = jsonData.getBytes("UTF-8");
                    os = connection.getOutputStream();
                    os.write(jsonBytes);
                    os.flush();
                    os.close();
                    // Setting os to null after closing keeps the finally block from closing it a
                    // second time.
                    os = null;

                    // 获取响应
                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "响应码: " + responseCode);

                    // Only a 2xx status counts as success; the response body is read in full but
                    // only logged.
                    if (responseCode >= 200 && responseCode < 300) {
                        // 读取成功响应
                        inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        inputStream = null;

                        Log.d(TAG, "服务器响应: " + response.toString());
                        Log.d(TAG, "数据发送成功");
                        success = true;
                    } else {
                        // 读取错误响应
                        inputStream = connection.getErrorStream();
                        if (inputStream != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            StringBuilder errorResponse = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                errorResponse.append(line);
                            }
                            reader.close();
                            inputStream = null;

                            Log.e(TAG, "服务器错误响应: " + errorResponse.toString());
                            Log.e(TAG, "数据发送失败，响应码: " + responseCode);
                        }

                        // 对于200-299以外的响应，标记为失败并停止重试
                        success = false;
                        // A non-2xx status is treated as final and is never retried.
                        break;
                    }

                } catch (IOException e) {
                    // Only I/O failures count toward the limit: with maxRetries 3, failed attempts
                    // 1 and 2 are followed by sleeps of 2000 and 4000 ms, attempt 3 by none.
                    retryCount++;
                    Log.e(TAG, "网络连接失败 (尝试 " + retryCount + "/" + maxRetries + "): " + e.getMessage());

                    if (retryCount < maxRetries) {
                        // 等待一段时间后重试（线性退避）
                        try {
                            Thread.sleep(retryCount * 2000); // 2秒、4秒
                        } catch (InterruptedException ie) {
                            // Restoring the interrupt flag keeps the interruption visible to later
                            // code; the loop itself still goes on to the next attempt.
                            Thread.currentThread().interrupt();
                        }
                    }

                    // 记录错误流用于诊断
                    if (connection != null) {
                        try {
                            inputStream = connection.getErrorStream();
                            if (inputStream != null) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                StringBuilder errorResponse = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    errorResponse.append(line);
                                }
                                reader.close();
                                Log.e(TAG, "服务器错误响应: " + errorResponse.toString());
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "读取错误流失败: " + ex.getMessage());
                        } finally {
                            try {
                                connection.disconnect();
                            } catch (Exception ignored) {
                                // 断开失败时忽略
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "发送数据到服务器失败: " + e.getMessage());
                    success = false;
                    break;
                } finally {
                    // 关闭资源
                    try {
                        // Closes whatever an exception left open part-way through writing or
                        // reading; the success path has already nulled the streams it closed.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "关闭网络资源失败: " + e.getMessage());
                    }
                }
            }

            if (!success) {
                Log.e(TAG, "数据发送失败，已达到最大重试次数");
            }
        }).start();
    }

    /**
     * Every path of a round ends here, which is what keeps the loop going; once onDestroy clears
     * the flag, nothing more is posted.
     */
    private void scheduleNextMeasurement() {
        if (isServiceRunning.get()) {
            mHandler.postDelayed(measurementTask, MEASUREMENT_INTERVAL);
            Log.d(TAG, "已安排下一次测量，间隔: " + (MEASUREMENT_INTERVAL / 1000) + "秒");
        }
    }

    /**
     * The same Runnable instance is posted for every round, first by onStartCommand and then by
     * scheduleNextMeasurement.
     */
    private final Runnable measurementTask = new Runnable() {
        @Override
        public void run() {
            // Catches a round that was still queued when the flag was cleared.
            if (!isServiceRunning.get()) {
                Log.d(TAG, "服务已停止，退出测量任务");
                return;
            }

            try {
                // The flags are cleared again here so a reading that arrived between rounds, while
                // no detection was running, is not counted for this round.
                String currentTime = dateFormat.format(new Date());
                Log.d(TAG, "=== 开始新一轮测量 === " + currentTime);

                // 重置数据准备标志位
                isHeartRateReady = false;
                isTemperatureReady = false;

                isMeasuring.set(true);

                // 检查VPOperateManager状态，如果未初始化则跳过本次测量
                if (mVPOperateManager == null) {
                    Log.e(TAG, "VPOperateManager未初始化，跳过本次测量");
                    scheduleNextMeasurement();
                    return;
                }

                // 开始测量
                startMeasurements();
            } catch (Exception e) {
                Log.e(TAG, "执行测量任务时出错: " + e.getMessage());
                isMeasuring.set(false);
                scheduleNextMeasurement();
            }
        }
    };

    /**
     * 解析心率数据，返回[状态, 心率值]
     */
    private String[] parseHeartRateData(String data) {
        // Three strategies are tried in order, each returning at the first success: a regex, plain
        // string splits, then every digit in the text.
        try {
            // 添加详细日志，用于调试
            Log.d(TAG, "开始解析心率数据: " + data);

            // 尝试使用正则表达式解析
            Pattern pattern = Pattern.compile("heartStatus=([^,]+).*?data=([^}]+)", Pattern.DOTALL);
            // For text such as HeartData{heartStatus=NORMAL, data=72} the lazy .*? stops at the
            // first data= after the status, giving group 1 NORMAL and group 2 72; DOTALL lets that
            // gap span line breaks, and group 2 runs up to the closing brace, so any field after
            // data becomes part of the value.
            Matcher matcher = pattern.matcher(data);

            if (matcher.find()) {
                String heartStatus = matcher.group(1).trim();
                String heartRateValue = matcher.group(2).trim();
                Log.d(TAG, "正则解析成功 - Status: " + heartStatus + ", Rate: " + heartRateValue);
                return new String[]{heartStatus, heartRateValue};
            }

            // 如果正则表达式解析失败，回退到字符串分割方法
            Log.d(TAG, "正则解析失败，尝试字符串分割");
            // Split fallback: the status is the text after heartStatus= up to the next comma, and
            // the rate is everything after the first data= with all braces removed.
            if (data.contains("heartStatus=")) {
                String[] parts = data.split("heartStatus=");
                if (parts.length > 1) {
                    String[] statusParts = parts[1].split(",");
                    if (statusParts.length > 0) {
                        String heartStatus = statusParts[0].trim();
                        if (data.contains("data=")) {
                            String[] dataParts = data.split("data=");
                            if (dataParts.length > 1) {
                                String heartRateValue = dataParts[1].replace("}", "").trim();
                                Log.d(TAG, "字符串分割解析成功 - Status: " + heartStatus + ", Rate: " + heartRateValue);
                                return new String[]{heartStatus, heartRateValue};
                            }
                        }
                    }
                }
            }

            // 尝试直接从心率数据中提取数字
            Log.d(TAG, "字符串分割解析失败，尝试直接提取数字");
            // Last resort: every digit in the text is joined, so a7b2 gives 72, and the status is
            // reported as unknown.
            String digitsOnly = data.replaceAll("[^0-9]", "");
            if (!digitsOnly.isEmpty()) {
                Log.d(TAG, "直接提取数字成功 - Rate: " + digitsOnly);
                return new String[]{"unknown", digitsOnly};
            }

            Log.d(TAG, "所有解析方法都失败");
            // A null result makes the listener keep the previous value and ready flag.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "解析心率数据时出错: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解析体温数据，返回[空字符串, 体温值]
     */
    private String[] parseTemperatureData(String data) {
        // 使用正则表达式解析体温数据
        String regex = "tempture=([^,]+)";
        // The value runs to the next comma, so tempture=36.5, gives 36.5; when the field is last,
        // the closing brace stays in the value and parseFloat in the listener throws.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(data);

        if (matcher.find()) {
            String temperature = matcher.group(1).trim();
            // The empty first slot matches the two-element shape of the heart parser; the listener
            // reads only slot 1.
            return new String[]{"", temperature}; // 返回[空字符串, 温度]
        }

        return null;
    }
}

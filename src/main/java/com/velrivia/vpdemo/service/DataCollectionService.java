/*
 * Runs a foreground service that, every 10 seconds, starts heart-rate and temperature detection
 * through VPOperateManager, stops both 3 seconds later, and posts the latest parsed values as JSON
 * over HTTP. onCreate sets up a main-looper Handler and the SDK manager. onStartCommand puts the
 * service in the foreground and posts measurementRunnable once, guarded by isRunning. The SDK
 * listeners parse each reading's toString() text with regular expressions into lastHeartRate and
 * lastTemperature, which sendDataToServer reads on its own thread. onDestroy clears the flag,
 * drops queued callbacks and stops both detections.
 */
package com.velrivia.vpdemo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.utils.StringUtils;
import com.velrivia.vpdemo.R;
import com.velrivia.vpdemo.activity.MainFunctionsActivity;
import com.veepoo.protocol.VPOperateManager;
import com.veepoo.protocol.listener.base.IBleWriteResponse;
import com.veepoo.protocol.listener.data.IHeartDataListener;
import com.veepoo.protocol.listener.data.ITemptureDetectDataListener;
import com.veepoo.protocol.model.datas.HeartData;
import com.veepoo.protocol.model.datas.TemptureDetectData;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectionService extends Service {
    private static final String TAG = "DataCollectionService";
    private static final String SERVER_URL = "http://127.0.0.1/api/data";
    /**
     * This is the period between round starts. Each round also posts its own stop-and-send 3000 ms
     * after it starts, so detection runs for about 3 s of every 10 s.
     */
    private static final long MEASUREMENT_INTERVAL = 10000; // 10秒间隔
    /**
     * This is the id passed to startForeground. Every start command reuses it, so the same
     * notification is updated rather than a second one added.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String NOTIFICATION_CHANNEL_ID = "data_collection_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "数据收集服务";
    
    private VPOperateManager mVPOperateManager;
    private Handler mHandler;
    /**
     * onStartCommand sets this flag and onDestroy clears it. It keeps repeated start commands from
     * posting a second loop, and measurementRunnable stops rescheduling itself once it is false.
     */
    private boolean isRunning = false;
    
    /**
     * The listeners write these readings and the sender thread reads them. They stay 0 until a
     * reading parses and keep their old value when a later parse fails, so a round with no new
     * data sends the previous values again.
     */
    private int lastHeartRate = 0;
    private float lastTemperature = 0.0f;
    
    /**
     * Every start and stop command shares this write callback, which only logs the SDK's result
     * code.
     */
    private IBleWriteResponse writeResponse = new IBleWriteResponse() {
        @Override
        public void onResponse(int code) {
            Log.d(TAG, "Write response code: " + code);
        }
    };
    
    /**
     * Updates lastHeartRate from each heart packet by parsing its toString() text. Any parse or
     * number error is logged and the old value is kept.
     */
    private IHeartDataListener heartDataListener = new IHeartDataListener() {
        @Override
        public void onDataChange(HeartData heart) {
            try {
                String heartString = heart.toString();
                Log.d(TAG, "Heart data received: " + heartString);
                // parseHeartRateData returns null on no match and otherwise always two elements,
                // so in practice only a null or blank value is filtered out here.
                String[] strings = parseHeartRateData(heartString);
                if (strings != null && strings.length==2&& StringUtils.isNotBlank(strings[1])){
                    String bpmValue = strings[1].trim(); 
                    // A value such as "72" becomes 72. Text that is not a plain integer throws
                    // NumberFormatException, which the catch below logs.
                    lastHeartRate= Integer.parseInt(bpmValue);
                    Log.d(TAG, "Parsed heart rate: " + lastHeartRate);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing heart rate data: " + e.getMessage());
            }
        }
    };
    
    private ITemptureDetectDataListener temperatureDataListener = new ITemptureDetectDataListener() {
        @Override
        public void onDataChange(TemptureDetectData temptureDetectData) {
            try {
                String tempString = temptureDetectData.toString();
                Log.d(TAG, "Temperature data received: " + tempString);
                // strings[0] holds the progress field and strings[1] the temperature, so "36.5"
                // becomes 36.5f.
                String[] strings = parseTemperatureData(tempString);
                if (strings != null && strings.length >= 2 && StringUtils.isNotBlank(strings[1])) {
                    String tempValue = strings[1].trim();
                    lastTemperature = Float.parseFloat(tempValue);
                    Log.d(TAG, "Parsed temperature: " + lastTemperature);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing temperature data: " + e.getMessage());
            }
        }
    };
    
    /**
     * One measurement round starts both detections, schedules their stop and the upload 3000 ms
     * later, and then schedules the next round MEASUREMENT_INTERVAL after this one began.
     */
    private Runnable measurementRunnable = new Runnable() {
        @Override
        public void run() {
            // The round returns without rescheduling when the service is stopping or the manager
            // or handler is missing, which ends the loop.
            if (!isRunning || mVPOperateManager == null || mHandler == null) {
                Log.e(TAG, "无法执行测量，isRunning: " + isRunning + ", mVPOperateManager: " + (mVPOperateManager != null) + ", mHandler: " + (mHandler != null));
                return;
            }
            
            try {
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, "=== 开始新一轮周期性测量 === " + new java.util.Date(currentTime).toString());
                
                // 启动心率测量
                try {
                    // Each start call has its own try, so a failure to start heart detection still
                    // lets temperature detection start.
                    mVPOperateManager.startDetectHeart(writeResponse, heartDataListener);
                    Log.d(TAG, "开始心率测量");
                } catch (Exception e) {
                    Log.e(TAG, "启动心率测量失败: " + e.getMessage());
                }
                
                // 启动体温测量
                try {
                    mVPOperateManager.startDetectTempture(writeResponse, temperatureDataListener);
                    Log.d(TAG, "开始体温测量");
                } catch (Exception e) {
                    Log.e(TAG, "启动体温测量失败: " + e.getMessage());
                }
                
                // 3秒后停止所有测量并发送数据到服务器
                mHandler.postDelayed(() -> {
                    try {
                        // This runs on the main looper 3000 ms after the starts. The stop is
                        // caught on its own so that the upload below still happens if a stop call
                        // throws.
                        stopMeasurements();
                    } catch (Exception e) {
                        Log.e(TAG, "停止测量失败: " + e.getMessage());
                    }
                    // Sends whatever the listeners parsed in the last 3 s, or the earlier values
                    // if nothing arrived.
                    sendDataToServer();
                }, 3000);
                
            } catch (Exception e) {
                // Errors in this round are only logged, and the reschedule below still runs, so
                // one bad round does not end the loop.
                Log.e(TAG, "Error during measurement: " + e.getMessage());
                e.printStackTrace();
            }
            
            // 继续循环测量
            mHandler.postDelayed(this, MEASUREMENT_INTERVAL);
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "=== 服务 onCreate() 被调用 ===");
        // 初始化服务组件
        try {
            // The handler uses the main looper, so the rounds, the delayed stops and their SDK
            // calls all run on the UI thread; sendDataToServer moves network work off it.
            mHandler = new Handler(Looper.getMainLooper());
            mVPOperateManager = VPOperateManager.getInstance();
            if (mVPOperateManager != null) {
                mVPOperateManager.init(this);
                Log.d(TAG, "VPOperateManager 初始化完成");
            } else {
                Log.e(TAG, "VPOperateManager 获取实例失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Called for every start request. It enters the foreground each time, but only a call made
     * while isRunning is false posts the loop. START_STICKY asks the system to recreate the
     * service after killing it, passing a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "=== 服务 onStartCommand() 被调用 ===");
        Log.d(TAG, "当前 VPOperateManager 实例: " + (mVPOperateManager != null ? "已初始化" : "未初始化"));
        Log.d(TAG, "当前 Handler 实例: " + (mHandler != null ? "已初始化" : "未初始化"));
        
        // This runs before any branch, so every start request reaches startForeground, which a
        // service started with startForegroundService must call promptly.
        startInForeground();
        if (!isRunning) {
            isRunning = true;
            // 启动周期性测量
            if (mVPOperateManager != null && mHandler != null) {
                Log.d(TAG, "启动周期性测量任务，间隔 " + MEASUREMENT_INTERVAL/1000 + " 秒");
                mHandler.post(measurementRunnable);
            } else {
                Log.e(TAG, "无法启动测量任务，mVPOperateManager或Handler未初始化完成");
                // 尝试重新初始化
                try {
                    // This path fetches the manager again and starts the first round after 1000
                    // ms. If the manager is still null, that round's guard returns and no loop
                    // runs.
                    mVPOperateManager = VPOperateManager.getInstance();
                    if (mHandler == null) {
                        mHandler = new Handler(Looper.getMainLooper());
                    }
                    Log.d(TAG, "重新初始化完成");
                    mHandler.postDelayed(measurementRunnable, 1000); // 1秒后开始
                } catch (Exception e) {
                    Log.e(TAG, "重新初始化失败: " + e.getMessage());
                }
            }
        } else {
            Log.d(TAG, "服务已经在运行中");
        }
        return START_STICKY;
    }
    
    /**
     * Notifications need a channel from API 26 on, and low importance keeps this ongoing notice
     * silent. Creating a channel whose id already exists adds no duplicate, so this can run on
     * every start.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "创建前台服务通知渠道");
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("用于后台周期性测量心率和体温");
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "通知渠道创建成功: " + NOTIFICATION_CHANNEL_ID);
            }
        }
    }
    
    /**
     * Builds the notification and calls startForeground.
     */
    private void startInForeground() {
        Log.d(TAG, "启动前台服务...");
        createNotificationChannel();
        
        // Tapping the notification opens MainFunctionsActivity. FLAG_IMMUTABLE gives the
        // PendingIntent the explicit mutability that API 31 and later require.
        Intent notificationIntent = new Intent(this, MainFunctionsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        );
        
        Notification.Builder builder;
        // The builder that takes a channel id exists only on API 26 and later. Older releases use
        // the one-argument builder, where setPriority plays the part of channel importance.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        
        builder.setContentTitle("数据收集服务")
            .setContentText("正在后台测量心率和体温...")
            .setSmallIcon(R.mipmap.ic_launcher_my)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_my))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW);
        
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
        Log.d(TAG, "前台服务启动成功");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "=== 服务 onDestroy() 被调用 ===");
        // The flag is cleared first, so a loop run already under way will not reschedule after
        // the callbacks go; the queued stop-and-send of a round goes with them.
        isRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Stop commands still go to the device here, because removing the callbacks above also
        // dropped any pending stop of the current round.
        stopMeasurements();
        Log.d(TAG, "周期性测量任务已停止，服务已销毁");
    }

    /**
     * Binding is not offered, so clients control this service only by starting and stopping it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Sends stop commands for both detections, each in its own try so one failure does not block
     * the other. Nothing happens when the manager is null.
     */
    private void stopMeasurements() {
        try {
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
            Log.e(TAG, "Error stopping measurements: " + e.getMessage());
        }
    }
    
    /**
     * Puts the last readings into JSON and posts them on a new thread, since network I/O on the
     * main thread throws NetworkOnMainThreadException. Each round starts its own thread, and the
     * threads do not wait for each other.
     */
    private void sendDataToServer() {
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("heart_rate", lastHeartRate);
                // The float is stored as a double, so 36.5f goes out as 36.5. JSONObject.put
                // rejects NaN and infinite values with JSONException, which the outer catch logs.
                data.put("temperature", lastTemperature);
                data.put("timestamp", System.currentTimeMillis());
                
                // 添加更详细的数据信息
                Log.d(TAG, "=== 收集到的测量数据 ===");
                Log.d(TAG, "心率: " + lastHeartRate + " BPM");
                Log.d(TAG, "体温: " + lastTemperature + " °C");
                Log.d(TAG, "时间: " + new java.util.Date(System.currentTimeMillis()).toString());
                Log.d(TAG, "准备发送JSON数据: " + data.toString());
                
                URL url = new URL(SERVER_URL);
                HttpURLConnection conn = null;
                OutputStream os = null;
                try {
                    // A slow or unreachable server holds this thread until a 5000 ms timeout
                    // fires. The failure is only logged, and the readings are not sent again.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5000); // 5秒连接超时
                    conn.setReadTimeout(5000); // 5秒读取超时
                    
                    os = conn.getOutputStream();
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    os.write(data.toString().getBytes());
                    os.flush();
                    
                    // Reading the response code completes the request. The body is never read, and
                    // any status code, including an error, is only logged.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "=== 数据发送完成 ===");
                    Log.d(TAG, "服务器响应代码: " + responseCode);
                    Log.d(TAG, "服务器地址: " + SERVER_URL);
                    
                } catch (java.net.SocketTimeoutException e) {
                    Log.e(TAG, "发送数据超时: " + e.getMessage());
                } catch (java.net.ConnectException e) {
                    Log.e(TAG, "无法连接到服务器: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "发送数据时发生错误: " + e.getMessage());
                } finally {
                    // The stream and the connection are released here whether the request
                    // succeeded or failed.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            Log.e(TAG, "关闭输出流失败: " + e.getMessage());
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            Log.e(TAG, "关闭连接失败: " + e.getMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "创建JSON数据失败: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error sending data to server: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Extracts heartStatus and data from a toString() dump, with DOTALL letting .*? span line
     * breaks. For "heartStatus=A, data=72}" it returns ["A", "72"]. data takes everything up to
     * the next closing brace, so fields after it end up in the value and make the caller's
     * parseInt fail. Returns null when either field is absent.
     */
    private String[] parseHeartRateData(String inputString) {
        // 正则表达式模式，使用DOTALL模式确保.可以匹配换行符
        String regex = "heartStatus=([^,]+).*?data=([^}]+)";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

        // 使用Matcher查找匹配项
        Matcher matcher = pattern.matcher(inputString);
        String data = "";
        if (matcher.find()) {
            String heartStatus = matcher.group(1).trim();
            data = matcher.group(2).trim();
            return new String[]{heartStatus,data };
        } else {
            return null;
        }
        
    }
    /**
     * Matches only text starting with TemptureDetectBean{progress=, with tempture next and a comma
     * after it. For "TemptureDetectBean{progress=100, tempture=36.5, x=1}" it returns ["100",
     * "36.5"]. It returns null for any other shape, such as tempture being the last field.
     */
    private String[] parseTemperatureData(String inputString) {
        // 定义正则表达式模式
        String regex = "TemptureDetectBean\\{progress=([^,]+),\\s*tempture=([^,]+),.*?\\}";
        // 使用Pattern类编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 使用Matcher类匹配输入字符串
        Matcher matcher = pattern.matcher(inputString);
        // 检查是否找到匹配项
        if (matcher.find()) {
            String progress = matcher.group(1).trim();
            String tempture = matcher.group(2).trim();
            return new String[]{progress,tempture};
        } else {
            return null;
        }
    }
}

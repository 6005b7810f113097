/*
 * Runs the vendor device-authentication step of a BLE connection as a BleRequest, reporting
 * through onRequestCompleted with 0 to go on and -1 for failure. processRequest reads the
 * request's current status; status 0 fails at once and status 19 starts authentication through the
 * RcspAuthManager singleton. That singleton uses the gatt and device taken from the
 * BleConnectWorker that runs the request. After a successful authentication the JL OTA SDK is
 * initialised if it is not ready yet, and completion waits for that SDK's callbacks.
 */
package com.inuker.bluetooth.library.connect.request;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.inuker.bluetooth.library.jieli.dial.JLWatchFaceManager;
import com.inuker.bluetooth.library.jieli.dial.WatchManager;
import com.inuker.bluetooth.library.jieli.ota.JLOTAManager;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;

/**
 * @Description : 杰理设备认证
 */
public class BleJLDeviceAuthRequest extends BleRequest {
    private static final String TAG = BleJLDeviceAuthRequest.class.getSimpleName() + "-杰理-";

    public BleJLDeviceAuthRequest(BleGeneralResponse response) {
        super(response);
    }

    //==============================杰理设备认证==============================//
    private boolean isJLFileSystemInit = false;

    @Override
    public void processRequest() {
        Log.e(TAG, "杰理设备认证 -- processRequest : " + getCurrentStatus());
        // Any status other than 0 and 19 does nothing here, so the request is not completed on
        // that call.
        switch (getCurrentStatus()) {
            case 0:
                onRequestCompleted(-1);
                break;
            case 19://服务搜索完成  - 执行杰理设备认证
                // If authentication already passed in the shared RcspAuthManager, the step
                // succeeds at once and no new authentication is started.
                if (RcspAuthManager.getInstance().isAuthPass()){
                    Log.e(TAG, "杰理设备认证已通过");
                    onRequestCompleted(0);
                }else {
                    startOnlyDeviceAuth();//单独回调设备认证
                }
                break;
        }
    }

    /**
     * 厂商设备认证（单独回调）
     */
    private void startOnlyDeviceAuth() {
        // The gatt is handed to the auth manager before startAuth; getGatt and getDevice both go
        // through the worker cast.
        RcspAuthManager.getInstance().init(getGatt());
        RcspAuthManager.getInstance().startAuth(getDevice(), new RcspAuthManager.RcspAuthListener() {
            @Override
            public void onRcspAuthSuccess() {
                Log.e(TAG, "杰理设备认证-->成功");
                //设备认证通过 and JL OTA SDK已成功初始化
                if (RcspAuthManager.getInstance().isAuthPass() && JLOTAManager.getInstance().isJLOTAInitSuccess()) {
                    Log.d(TAG, "-checkInit2StartOTA- 设备认证已通过且杰理OTA库已初始化");
                    onRequestCompleted(0);
                } else {
                    //开始初始化OTA SDK
                    JLOTAManager.getInstance().initSDK(new JLOTAManager.OnOTASDKInitListener() {
                        // Completes nothing: on the success path the request finishes only when
                        // queryMandatoryUpdateFinish is called.
                        @Override
                        public void onInitSuccess() {
                        }

                        @Override
                        public void onInitFailed() {
                            // The listener is removed before completing, and failure still reports
                            // 0, so an OTA SDK failure is not reported as an authentication
                            // failure.
                            JLOTAManager.getInstance().removeInitListener();
                            onRequestCompleted(0);//初始化失败也通知下一步
                        }

                        @Override
                        public void queryMandatoryUpdateFinish() {
                            onRequestCompleted(0);//查询完成
                        }
                    });
                }
            }

            @Override
            public void onRcspAuthFailed() {
                Log.e(TAG, "杰理设备认证-->失败");
                // -1 marks the request as failed, the same code used for status 0 in
                // processRequest.
                onRequestCompleted(-1);
            }
        });
    }

    /**
     * 厂商设备认证
     * 成功回调 通知认证成功
     * 失败回调 通知认证失败
     */
    private void startDeviceAuth() {
        // 设置设备认证
        RcspAuthManager.getInstance().init(getGatt());
        // Completion is posted to mHandler here, so onRequestCompleted runs on that handler's
        // thread rather than on the thread that calls the listener.
        RcspAuthManager.getInstance().setRcspAuthListener(new RcspAuthManager.RcspAuthListener() {
            @Override
            public void onRcspAuthSuccess() {
                Log.e(TAG, "杰理设备认证-->成功");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestCompleted(0);
                    }
                });
            }

            @Override
            public void onRcspAuthFailed() {
                Log.e(TAG, "杰理设备认证-->失败");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestCompleted(-1);
                    }
                });
            }
        });

        Log.e(TAG, "STEP.1-【START】==============================开始设备认证============================== registerOnWatchCallback");
        // This watch callback does not complete the request; it only records the file-system init
        // result and starts fetching the online dials.
        WatchManager.getInstance().registerOnWatchCallback(new OnWatchCallback() {
            @Override
            public void onWatchSystemInit(int code) {
                super.onWatchSystemInit(code);
                Log.e(TAG, "STEP.3-【START】==============================系统初始化回调==============================");
                Log.e(TAG, "杰理文件系统初始化==============================code = " + code);
                // Only code 0 counts as success, and the result is kept in the isJLFileSystemInit
                // field.
                isJLFileSystemInit = code == 0;
                if (isJLFileSystemInit) {
                    Log.e(TAG, "杰理文件系统初始化成功");
                    Log.e(TAG, "STEP.3-【E N D】==============================系统初始化成功==============================");
                    Log.e(TAG, "杰理文件系统初始化成功------->开始获取文件列表");
                    JLWatchFaceManager.getInstance().initWatchServiceDials();//执行获取在线表盘
                } else {
                    Log.e(TAG, "杰理文件系统初始化失败");
                    Log.e(TAG, "STEP.3-【E N D】==============================系统初始化失败==============================");
                }
            }

            @Override
            public void onResourceUpdateUnfinished(BluetoothDevice bluetoothDevice) {
                super.onResourceUpdateUnfinished(bluetoothDevice);
                Log.e("Test1", "onResourceUpdateUnfinished");
            }

            @Override
            public void onMandatoryUpgrade(BluetoothDevice bluetoothDevice) {
                super.onMandatoryUpgrade(bluetoothDevice);
                Log.e("Test1", "onMandatoryUpgrade");
            }
        });
        Log.e(TAG, "==============================开始设备认证==============================");
        // Authentication is started only after both listeners are registered, so callbacks that
        // arrive early still reach them.
        WatchManager.getInstance().init(getDevice()); //开始设备认证
    }

    public BleConnectWorker getRealBleWorker() {
        // The cast throws ClassCastException if mWorker is not a BleConnectWorker.
        return (BleConnectWorker) mWorker;
    }

    public BluetoothGatt getGatt() {
        return getRealBleWorker().getBluetoothGatt();
    }

    public BluetoothDevice getDevice() {
        return getRealBleWorker().getBluetoothDevice();
    }
}

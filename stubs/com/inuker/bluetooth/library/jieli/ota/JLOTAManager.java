/*
 * Stand-in for the maker's wrapper of the JieLi chip's OTA service (not served by any registry):
 * its SDK initialises at once and reports no mandatory update.
 */
package com.inuker.bluetooth.library.jieli.ota;

public class JLOTAManager {
    private static final JLOTAManager INSTANCE = new JLOTAManager();
    private boolean initSuccess;
    private OnOTASDKInitListener initListener;

    public interface OnOTASDKInitListener {
        void onInitSuccess();

        void onInitFailed();

        void queryMandatoryUpdateFinish();
    }

    public static JLOTAManager getInstance() {
        return INSTANCE;
    }

    public boolean isJLOTAInitSuccess() {
        return initSuccess;
    }

    public void initSDK(OnOTASDKInitListener listener) {
        initListener = listener;
        initSuccess = true;
        listener.onInitSuccess();
        listener.queryMandatoryUpdateFinish();
    }

    public void removeInitListener() {
        initListener = null;
    }
}

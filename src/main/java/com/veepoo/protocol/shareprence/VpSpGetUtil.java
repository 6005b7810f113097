/*
 * Read-only view of the SDK's private preferences file vp_sdk, opened through whatever Context the
 * caller passes.
 */
package com.veepoo.protocol.shareprence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads what the SDK stored about the connected watch.
 */
public class VpSpGetUtil {
    public static final String SP_NAME = "vp_sdk";
    /** The watch's ECG type, stored from its password reply. */
    public static final String KEY_ECG_TYPE = "ecg_type";

    private final SharedPreferences sp;

    private VpSpGetUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new wrapper on every call; Android hands back the same SharedPreferences object
     * for the same name within a process, so all wrappers see the same data.
     */
    public static VpSpGetUtil getVpSpVariInstance(Context context) {
        return new VpSpGetUtil(context);
    }

    /** 0 until a watch reported its type. */
    public int getECGType() {
        return sp.getInt(KEY_ECG_TYPE, 0);
    }
}

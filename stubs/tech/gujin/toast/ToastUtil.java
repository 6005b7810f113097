/*
 * Stand-in for the toast library's ToastUtil (the library is not served by any registry): shows the
 * text as an Android Toast on the main thread.
 */
package tech.gujin.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.veepoo.protocol.VPOperateManager;

public class ToastUtil {
    public static void show(CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(VPOperateManager.mContext, text, Toast.LENGTH_SHORT).show());
    }
}

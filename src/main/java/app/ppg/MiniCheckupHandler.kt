/*
 * Runs a quick health checkup on a BLE device. startMiniCheckup and stopMiniCheckup each write a
 * three-byte command through the inherited send, and handler decodes the device's replies into
 * progress, failure, stop and result callbacks. All callbacks go to one stored listener, the only
 * state shared between the sending and receiving paths. The listener must be set before starting
 * for any reply to be reported, and every callback is skipped while it is null.
 */
package app.ppg

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.veepoo.protocol.listener.IMiniCheckupOptListener
import com.veepoo.protocol.model.datas.MiniCheckupResultData
import com.veepoo.protocol.model.enums.EMiniCheckupTestErrorCode
import dorbenix.ConvertHelper
import dorbenix.HexUtil
import dorbenix.LogUtil

/**
 * One shared object is reached through instance. The private constructor leaves InstanceHolder as
 * the only place that creates it.
 */
class MiniCheckupHandler private constructor() : com.veepoo.protocol.BaseHandler() {
    companion object {
        val instance: MiniCheckupHandler
            get() = InstanceHolder.instance
    }

    /**
     * There is a single slot, so a later setMiniCheckupListener call replaces the earlier
     * listener, and null silences all callbacks.
     */
    private var miniCheckupListener: IMiniCheckupOptListener? = null

    override fun startMiniCheckup(
        mClient: BluetoothClient?,
        address: String?,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.startMiniCheckup (mClient, address, bleWriteResponse)
        // Command 0x93, 9, 1 starts a measurement. stopMiniCheckup sends the same bytes with 2 in
        // the last place.
        val sendData = byteArrayOf(0x93.toByte(), 9, 1)
        LogUtil.logDebug ("-微体检-", "开启微体检测量：${ConvertHelper.bytesToHexString(sendData)}")
        send (sendData, mClient, address, bleWriteResponse)
    }

    fun setMiniCheckupListener(miniCheckupListener: IMiniCheckupOptListener?) {
        this.miniCheckupListener = miniCheckupListener
    }

    override fun handler(value: ByteArray?) {
        super.handler (value)
        value?.let{
            LogUtil.logDebug ("-微体检-", "收到微体检数据: ${HexUtil.toHexShow (it)}")
        }

        // Every branch below reads up to index 4, so null or shorter frames are dropped after
        // logging.
        if (value == null || value.size < 5) return

        // Byte 2 selects the frame kind: 1 is a status while measuring, 2 is an end state, and any
        // other value is only logged.
        if (value[2].toInt() == 1) {
            when (value[3].toInt()) {
                0 -> {
                    // Byte 4 is the percentage, so 0x32 reports 50.
                    val progress = value[4]
                    LogUtil.logDebug ("-微体检-", "微体检测量中: progress = $progress%")

                    miniCheckupListener?.onMiniCheckupTestProgress (progress)
                }
                3 -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量停止，设备正忙！")
                    miniCheckupListener?.onMiniCheckupTestFailed(EMiniCheckupTestErrorCode.DEVICE_BUSY)
                }
                4 -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量停止，设备端低电！")
                    miniCheckupListener?.onMiniCheckupTestFailed(EMiniCheckupTestErrorCode.LOW_POWER)
                }
                else -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量异常标志data[3] = ${value[3]}")
                }
            }
        } else if (value[2].toInt() != 2) {
            LogUtil.logDebug ("-微体检-", "微体检测量异常标志data[2] = ${value[2]}")
        } else {
            when (value[3].toInt()) {
                // A stop is confirmed only when bytes 3 and 4 are both zero.
                0 -> if (value[4].toInt() == 0) {
                    miniCheckupListener?.onMiniCheckupStopSuccess()
                } else {
                    LogUtil.logDebug ("-微体检-", "微体检测量异常标志data[3] = 0x00, data[4] = ${value[4]}")
                }

                // A result needs byte 4 at 100 and at least 19 bytes, so that index 18 exists. A
                // shorter frame falls to the log branch even at 100 percent.
                1 -> if (value[4].toInt() == 100 && value.size > 18) {
                    LogUtil.logDebug ("-微体检-", "微体检测量结束 100%")
                    // Progress 100 is reported before onMiniCheckupSuccess, so the listener sees
                    // completion first.
                    miniCheckupListener?.onMiniCheckupTestProgress (100)
                    // Single-byte readings are handed on as signed Kotlin Bytes, so a raw 200
                    // reaches MiniCheckupResultData as -56.
                    val hr = value[7]
                    val dbp = value[8]
                    val sbp = value[9]
                    val hrv = value[10]
                    val stress = value[11]
                    // Bytes 12 and 13 are combined, with byte 13 passed first, then divided by
                    // 100, so a combined 9850 gives 98.5. tp below combines bytes 14 and 15 the
                    // same way and divides by 10, so 365 gives 36.5.
                    val osa = ConvertHelper.twoBytesToInt(value[13], value[12]) / 100.0f
                    val tp = ConvertHelper.twoBytesToInt(value[15], value[14]) / 10.0f
                    val ax = value[16]
                    val ra = value[17]
                    val rv = value[18]
                    val data =
                        MiniCheckupResultData (hr, dbp, sbp, hrv, stress, osa, tp, ax, ra, rv)
                    LogUtil.logDebug ("-微体检-", "微体检测量结束 测量结果:$data")
                    miniCheckupListener?.onMiniCheckupSuccess (data)
                } else {
                    LogUtil.logDebug ("-微体检-", "微体检测量异常标志data[3] = 0x01, data[4] = ${value[4]}")
                }

                2 -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量停止，测量结束后无结果！")
                    miniCheckupListener?.onMiniCheckupTestFailed(EMiniCheckupTestErrorCode.TEST_COMPLETE_NO_RESULT)
                }
                3 -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量停止，设备正忙！")
                    miniCheckupListener?.onMiniCheckupTestFailed(EMiniCheckupTestErrorCode.DEVICE_BUSY)
                }
                4 -> {
                    LogUtil.logDebug ("-微体检-", "微体检测量停止，设备端低电！")
                    miniCheckupListener?.onMiniCheckupTestFailed(EMiniCheckupTestErrorCode.LOW_POWER)
                }
                else -> LogUtil.logDebug ("-微体检-", "微体检测量异常标志data[3] = ${value[3]}")
            }
        }
    }

    override fun stopMiniCheckup(
        mClient: BluetoothClient?,
        address: String?,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.stopMiniCheckup (mClient, address, bleWriteResponse)
        // handler reports onMiniCheckupStopSuccess for a reply whose bytes 2, 3 and 4 are 2, 0 and
        // 0.
        val sendData = byteArrayOf(0x93.toByte(), 9, 2)
        LogUtil.logDebug ("-微体检-", "关闭微体检测量：${ConvertHelper.bytesToHexString(sendData)}")
        send (sendData, mClient, address, bleWriteResponse)
    }

    /**
     * Kotlin initialises this object on first access, so the handler is created when instance is
     * first read.
     */
    private object InstanceHolder {
        val instance: MiniCheckupHandler = MiniCheckupHandler()
    }
}

/*
 * Controls a device's classic Bluetooth (BT) link over a BLE command channel. It builds and sends
 * the 20-byte BT setting command, turns the device's replies into a BTInfo and listener calls, and
 * starts or retries a classic connection. connectBt waits for the password-confirm flag, starts a
 * connect, and posts a 15 second timeout on the main-thread handler. A CONNECTED report clears the
 * handler's pending messages. timeOutCount and isConnecting are shared by connectBt, the handler
 * and the reply parser.
 */
package app.ppg

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.veepoo.protocol.VPOperateManager
import com.veepoo.protocol.listener.data.IDeviceBTConnectionListener
import com.veepoo.protocol.listener.data.IDeviceBTInfoListener
import com.veepoo.protocol.model.datas.BTInfo
import command.Commands
import device.BtClassicManager
import device.BtDeviceUtil
import state.DeviceState

class BluetoothConnector : com.veepoo.protocol.BaseHandler() {

    /**
     * isBtOpen, isAutoConnect, isAudioOpen and isPairInfoValid are refreshed from each reply of 20
     * bytes or more and copied into currentBTInfo.
     */
    private var isBtOpen = false

    private var isAutoConnect = false

    var isAudioOpen = false
        private set

    private var isPairInfoValid = false

    private var btStatus: BTInfo.BTStatus? = null

    /**
     * Counts connect attempts in one round. An odd value at timeout allows one retry. An even
     * value ends the round.
     */
    private var timeOutCount = 0

    /**
     * Blocks overlapping attempts. It is cleared on timeout, on a CONNECTED report and on a
     * DISCONNECTED report that is not retried.
     */
    var isConnecting = false

    private var isReported = false

    var infoListener: IDeviceBTInfoListener? = null

    var connectionListener: IDeviceBTConnectionListener? = null

    lateinit var currentBTInfo: BTInfo

    lateinit var bleClient: BluetoothClient

    var mac: String? = null

    private var writeResponse: BleWriteResponse = BleWriteResponse { }

    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                17 -> {
                    //等待A1密码校验返回后再次尝试连接
                    connectBt("等待A1校验通过，循环监测到密码后开始连接BT")
                }
                18 -> {
                    //连接超时
                    isConnecting = false
                    // For example, the first attempt leaves the count at 1, so the first timeout
                    // resends the open command. The next connectBt raises it to 2, so the second
                    // timeout resets it to 0 and reports onDeviceBTConnectTimeout.
                    if (timeOutCount % 2 == 0) {
                        timeOutCount = 0
                        connectionListener?.onDeviceBTConnectTimeout()
                    } else {
                        //奇数次超时：重新发送打开BT指令
                        openBluetooth(false, isAudioOpen)
                    }
                }
            }
        }
    }

    /**
     * Until VPOperateManager.isPasswordConfirmBack is true, this polls every 300 ms through
     * message 17, and onDeviceBTConnecting fires on each poll. The reason argument is unused here.
     */
    fun connectBt(reason: String) {
        if (isConnecting) {
            return
        }
        // An even count means the previous round ended, so a new round starts from zero. An odd
        // count keeps the pending retry.
        if (timeOutCount % 2 == 0) {
            timeOutCount = 0
        }
        connectionListener?.onDeviceBTConnecting()
        //1.先判断A1指令是否回复
        if (!VPOperateManager.isPasswordConfirmBack) {
            handler.postDelayed({
                handler.sendEmptyMessage(17)
            }, 300)
        } else {
            timeOutCount++
            isConnecting = true
            connectDevice(BtDeviceUtil.getDevice(mac))
            // Message 18 is the timeout. Only removeCallbacksAndMessages on a CONNECTED or
            // DISCONNECTED report cancels it.
            handler.postDelayed({
                handler.sendEmptyMessage(18)
            }, 15 * 1000)
        }
    }

    private fun connectDevice(device: BluetoothDevice) {
        BtClassicManager.getInstance().connect(device)
    }

    /**
     * Uses the stored bleClient and mac, so bleClient must be set before a retry or report path
     * reaches this.
     */
    private fun openBluetooth(isAutoConnect: Boolean, isAudioOpen: Boolean) {
        openBT(isAutoConnect, isAudioOpen, bleClient, mac, writeResponse)
    }

    /**
     * Byte 2 is 0x00 to close BT, 0x01 to open with auto-connect, or 0x02 to open without it. Byte
     * 3 is 1 for audio. Byte 4 is 0x02 to clear pairing info, else 0x01. Bytes 5 to 19 stay zero.
     * For example, open, no auto-connect and audio on gives BD 01 02 01 01.
     */
    private fun buildOpenBtCommand(
        isBTOpen: Boolean,
        isAutoCon: Boolean,
        isAudioOpen: Boolean,
        isClearPairInfo: Boolean,
    ): ByteArray {
        val openByte = ByteArray(20)
        openByte[0] = 0xBD.toByte() //指令头
        openByte[1] = 0x01
        openByte[2] = if (isBTOpen) {
            if (isAutoCon) 0x01 else 0x02
        } else {
            0x00 //关闭BT
        }
        openByte[3] = if (isAudioOpen) 0x01 else 0x00
        openByte[4] = if (isClearPairInfo) 0x02 else 0x01 //是否清除配对信息
        return openByte
    }

    override fun openBT(
        isAutoConnect: Boolean,
        isAudioOpen: Boolean,
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.openBT(isAutoConnect, isAudioOpen, client, mac, bleWriteResponse)
        val openBTByte = buildOpenBtCommand(true, isAutoConnect, isAudioOpen, false)
        send(openBTByte, client, mac, bleWriteResponse)
    }

    /**
     * Unlike openBT, this can close BT and clear pairing info.
     */
    override fun settingBT(
        isAutoConnect: Boolean,
        isBTOpen: Boolean,
        isAudioOpen: Boolean,
        isClearPairInfo: Boolean,
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse?,
    ) {
        super.settingBT(
            isAutoConnect,
            isBTOpen,
            isAudioOpen,
            isClearPairInfo,
            client,
            mac,
            bleWriteResponse
        )
        val openBTByte =
            buildOpenBtCommand(isBTOpen, isAutoConnect, isAudioOpen, isClearPairInfo)
        send(openBTByte, client, mac, bleWriteResponse)
    }

    /**
     * Takes auto-connect from the last parsed reply, not from an argument.
     */
    fun sendBtStatus(
        isBTOpen: Boolean,
        isAudioOpen: Boolean,
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse?,
    ) {
        send(
            buildOpenBtCommand(isBTOpen, isAutoConnect, isAudioOpen, false),
            client,
            mac,
            bleWriteResponse
        )
    }

    /**
     * Replies shorter than 20 bytes are ignored after the base call. Byte 1 is the reply type: 0
     * unsupported, 1 setting result, 2 read result, 3 device report. Byte 2 is 1 for success and 0
     * for failure.
     */
    override fun handler(value: ByteArray?) {
        super.handler(value)
        value ?: return
        if (value.size >= 20) {
            val replyType = value[1]
            val subData = value[2]
            val openStatus = value[3]
            val autoConnectValue = value[4]
            val audioOpenValue = value[5]
            val pairInfoValue = value[6]
            DeviceState.btInfoFlag = value[7]
            // Byte 4 mirrors command byte 2, so 1 and 2 both mean open, and only 1 means
            // auto-connect.
            isBtOpen = autoConnectValue.toInt() == 1 || autoConnectValue.toInt() == 2
            isAutoConnect = autoConnectValue.toInt() == 1
            isAudioOpen = audioOpenValue.toInt() == 1
            isPairInfoValid = pairInfoValue.toInt() == 1
            this.btStatus = BTInfo.BTStatus.getBTStatusByValue(openStatus)
            this.currentBTInfo = BTInfo(
                this.btStatus!!,
                isBtOpen,
                isAutoConnect,
                isAudioOpen,
                isPairInfoValid
            )
            when (replyType.toInt()) {
                0 -> infoListener?.onDeviceBTFunctionNotSupport()
                1 -> {
                    //设置BT信息的返回
                    if (subData.toInt() == 1) {
                        /*设备回调给APP的结果*/
                        infoListener?.onDeviceBTInfoSettingSuccess(currentBTInfo)
                        // After a successful setting, the app connects by itself when the device
                        // is broadcasting or was opened without auto-connect.
                        if ((btStatus == BTInfo.BTStatus.BROADCASTING || autoConnectValue.toInt() == 2)
                            && !isAutoConnect
                        ) {
                            connectBt("设置打开BT开关，设备不自动回连 =》 开始连接")
                        }
                    } else if (subData.toInt() == 0) {
                        infoListener?.onDeviceBTInfoSettingFailed()
                    }
                }
                2 -> {
                    //读取
                    if (subData.toInt() == 1) {
                        infoListener?.onDeviceBTInfoReadSuccess(currentBTInfo)
                    } else if (subData.toInt() == 0) {
                        infoListener?.onDeviceBTInfoReadFailed()
                    }
                }
                3 -> {
                    // Read before it is cleared at the end of this branch.
                    val isFirstGetBDReport = VPOperateManager.isFirstGetBDReport
                    isReported = true
                    //设备主动上报BT状态：广播、连接、断开
                    if (subData.toInt() == 1) {
                        infoListener?.onDeviceBTInfoReport(currentBTInfo)
                        when (this.btStatus) {
                            BTInfo.BTStatus.CONNECTED -> {
                                isConnecting = false
                                timeOutCount = 0
                                connectionListener?.onDeviceBTConnected()
                                //已连接，清除等待及超时消息
                                handler.removeCallbacksAndMessages(null)
                            }
                            BTInfo.BTStatus.DISCONNECTED -> {
                                // On a first DISCONNECTED report with SDK auto-connect on and BT
                                // open, the open command is resent after 500 ms and the method
                                // returns early. This keeps the first-report flag set. The delay
                                // runs on a separate Handler, so
                                // handler.removeCallbacksAndMessages does not cancel it.
                                if (VPOperateManager.getInstance().isAutoConnectBTBySdk && isFirstGetBDReport) {
                                    if (isBtOpen) {
                                        //首次上报为断开时延时重新打开BT，此时不清除首次上报标记
                                        Handler(Looper.getMainLooper())
                                            .postDelayed({
                                                this.openBluetooth(false, isAudioOpen)
                                            }, 500)
                                        return
                                    }
                                }
                                isConnecting = false
                                handler.removeCallbacksAndMessages(null)
                                connectionListener?.onDeviceBTDisconnected()
                            }
                            BTInfo.BTStatus.BROADCASTING -> {
                                // If the device will not reconnect, the app connects. Otherwise,
                                // before the password confirm arrives, auto-connect is switched
                                // off so the device reports again. After it arrives, the link is
                                // reported as disconnected.
                                if (VPOperateManager.getInstance().isAutoConnectBTBySdk) {
                                    if (!isAutoConnect) {
                                        connectBt("收到设备上报 设备不回连 App发起连接->connectBT")
                                    } else {
                                        val isA1Callback = VPOperateManager.isPasswordConfirmBack
                                        if (!isA1Callback) {
                                            //发送不回连命令，等待设备重新返回BT状态
                                            this.openBluetooth(false, isAudioOpen)
                                        } else {
                                            connectionListener?.onDeviceBTDisconnected()
                                        }
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    // Cleared after every type-3 reply, failed ones included, except on the early
                    // return above.
                    VPOperateManager.isFirstGetBDReport = false
                }
            }
        }

    }

    /**
     * The answer comes back through handler(value) as reply type 2.
     */
    override fun readBTInfo(
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse?,
    ) {
        super.readBTInfo(client, mac, bleWriteResponse)
        send(Commands.READ_BT_INFO, client, mac, bleWriteResponse)
    }

}

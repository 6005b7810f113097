/*
 * Runs a watch's PPG raw-data protocol over BLE as one shared handler. It builds commands that
 * start with 0xEB, where the second byte picks a group (1 switch status, 2 raw-data read, 3
 * real-time transfer), and sends them through the inherited send. handler decodes replies by the
 * same group and sub-code bytes. A read gets a summary packet, then for each group a header packet
 * and numbered continuation packets that are buffered until the last one arrives. The finished
 * group is parsed into per-second segments, written as hex to a file, passed to the listener and
 * followed by a continue command.
 */
package app.ppg

import android.content.Context
import android.util.Log
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.veepoo.protocol.BasePpgHandler
import com.veepoo.protocol.VPOperateManager
import com.veepoo.protocol.listener.data.IPPGRawDataReadListener
import com.veepoo.protocol.listener.data.IPPGRealTimeTransferOptListener
import com.veepoo.protocol.listener.data.IPPGSwitchOperaterListener
import com.veepoo.protocol.model.datas.PPGRawData
import com.veepoo.protocol.model.datas.PPGReadData
import com.veepoo.protocol.model.datas.PPGSecondData
import com.veepoo.protocol.model.datas.TimeData
import com.veepoo.protocol.model.enums.PPGSwitchStatus
import com.veepoo.protocol.model.enums.PPGTestMode
import dorbenix.ConvertHelper
import dorbenix.LogUtil.logDebug
import dorbenix.LogUtil.logError
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * PPG原始数据读取管理器（单例）
 */
class PpgRawDataReader private constructor() : BasePpgHandler() {
    companion object {
        /**
         * Log tag shared by every log call in this handler except the file-saving ones.
         */
        private const val TAG = "-JH58定制原始数据上报-"

        /**
         * Every caller shares the same instance, so listeners, stored connection details and read
         * buffers are shared too.
         */
        fun getInstance(): PpgRawDataReader {
            return SingletonHolder.getInstance()
        }
    }

    /**
     * A Kotlin object is initialised on first access, so the instance is created lazily when
     * getInstance is first called.
     */
    private object SingletonHolder {
        private val INSTANCE = PpgRawDataReader()
        fun getInstance() = INSTANCE
    }

    /**
     * These are lateinit. They are set by startRawDataRead, setSwitchStatus and readSwitchStatus,
     * and requestRealTimeTransfer does not set them. sendRealTimeUploadResult takes the watch's
     * current link when none of those three ran, and sendContinueCommand follows a read.
     */
    private lateinit var mClient: BluetoothClient
    private lateinit var mac: String
    private lateinit var bleWriteResponse: BleWriteResponse

    /**
     * Group being assembled. It is null until the first header packet (package index 0) arrives,
     * and continuation packets are rejected while it is null.
     */
    private var ppgRawData: PPGRawData? = null

    /**
     * The three listeners are nullable, so events that arrive while one is unset are dropped
     * without error.
     */
    private var ppgSwitchOperaterListener: IPPGSwitchOperaterListener? = null
    /**
     * Only startRawDataRead sets this listener. No separate setter exists for it.
     */
    private var ppgRawDataReadListener: IPPGRawDataReadListener? = null
    private var ppgRealTimeTransferOptListener: IPPGRealTimeTransferOptListener? = null
    /**
     * Continuation packets of the current group, still including their 7-byte headers. Header and
     * summary packets clear it.
     */
    private val totalPacketData = ArrayList<ByteArray>()
    /**
     * Accumulates finished groups for one whole read. The instance itself is reused, and only its
     * count and list are reset by the summary packet.
     */
    private val ppgReadData = PPGReadData()
    fun setRealTimeListener(listener: IPPGRealTimeTransferOptListener?) {
        ppgRealTimeTransferOptListener = listener
    }
    fun setSwitchListener(listener: IPPGSwitchOperaterListener?) {
        ppgSwitchOperaterListener = listener
    }

    /**
     * Sends EB 02, the mode byte and the 4 bytes that ConvertHelper.intToBytes makes from the
     * start timestamp in seconds. It asks for records after that time and stores the connection
     * for the later continue commands.
     */
    override fun startRawDataRead(startTime: TimeData, mode: PPGTestMode, client: BluetoothClient, mac: String, bleWriteResponse: BleWriteResponse, listener: IPPGRawDataReadListener) {
        super.startRawDataRead(startTime, mode, client, mac, bleWriteResponse, listener)
        mClient = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse
        ppgRawDataReadListener = listener
        // The command is 7 bytes: the 0xEB marker, group 2, the mode, then bytes 3 to 6 for the
        // timestamp.
        val command = ByteArray(7)
        command[0] = 0xEB.toByte()
        command[1] = 2
        command[2] = mode.value
        val time2ByteArr = ConvertHelper.intToBytes(startTime.timestampSeconds)
        command[3] = time2ByteArr[0]
        command[4] = time2ByteArr[1]
        command[5] = time2ByteArr[2]
        command[6] = time2ByteArr[3]
        logDebug(
            TAG,
            "读取PPG测量状态：读取${startTime.toFullDateTimeString()}  ${startTime.timestampSeconds} => ${ConvertHelper.byte2HexForShow(time2ByteArr)}之后的${mode}数据 ---> ${ConvertHelper.byte2HexForShow(command)}"
        )
        send(command, client, mac, bleWriteResponse)
    }

    /**
     * Sends EB 03 02 with status 2 to start or 1 to stop. The device's answer arrives in handler
     * as group 3, sub-code 2.
     */
    override fun requestRealTimeTransfer(isStart: Boolean, client: BluetoothClient?, mac: String?, bleWriteResponse: BleWriteResponse?) {
        super.requestRealTimeTransfer(isStart, client, mac, bleWriteResponse)
        val status = if (isStart) {
            2
        } else {
            1
        }
        val command = byteArrayOf(
            0xEB.toByte(),
            3,
            2,
            status.toByte()
        )
        logDebug(TAG, "请求【${if (isStart) "开启" else "停止"}】设备PPG高频实时传输--> ${ConvertHelper.byte2HexForShow(command)}")
        send(command, client, mac, bleWriteResponse)
    }

    /**
     * Sends EB 01 02 with the new status value. The reply comes back as group 1, sub-code 2 and
     * reaches onPPGSwitchStatusSetting.
     */
    override fun setSwitchStatus(ppgSwitchStatus: PPGSwitchStatus, client: BluetoothClient, mac: String, bleWriteResponse: BleWriteResponse) {
        super.setSwitchStatus(ppgSwitchStatus, client, mac, bleWriteResponse)
        mClient = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse
        val command = byteArrayOf(
            0xEB.toByte(),
            1,
            2,
            ppgSwitchStatus.value
        )
        logDebug(TAG, "读取PPG测量状态：${ConvertHelper.byte2HexForShow(command)}")
        send(command, client, mac, bleWriteResponse)
    }

    /**
     * Sends EB 01 01 00. The trailing zero only pads the command to the same 4-byte length as the
     * other switch command.
     */
    override fun readSwitchStatus(client: BluetoothClient, mac: String, bleWriteResponse: BleWriteResponse) {
        super.readSwitchStatus(client, mac, bleWriteResponse)
        mClient = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse
        val command = byteArrayOf(
            0xEB.toByte(),
            1,
            1,
            0x00
        )
        logDebug(TAG, "读取PPG测量状态：${ConvertHelper.byte2HexForShow(command)}")
        send(command, client, mac, bleWriteResponse)
    }

    /**
     * This is the reply to a device request (group 3, sub-code 1), and it reuses the connection
     * stored by an earlier call, or the watch's current link when there is none.
     */
    fun sendRealTimeUploadResult(isSuccess: Boolean) {
        // mClient, mac and bleWriteResponse are only ever assigned together, so checking mClient
        // alone tells whether all three are set.
        if (!::mClient.isInitialized) {
            mClient = VPOperateManager.getInstance().client
            mac = VPOperateManager.getCurrentDeviceAddress()
            // An empty write callback means the result of this write is not observed.
            bleWriteResponse = BleWriteResponse { }
        }
        // The device reads the last byte as 1 for success and 0 for failure.
        val result = if (isSuccess) 1 else 0
        val command = byteArrayOf(
            0xEB.toByte(),
            3,
            1,
            result.toByte()
        )
        val message = "发送PPG数据上报通道开启结果，发送【${if (isSuccess) "开启成功" else "开启失败"}】指令"
        logDebug(TAG, "$message --> ${ConvertHelper.byte2HexForShow(command)}")
        send(command, mClient, mac, bleWriteResponse)
    }


    /**
     * Dispatches on value[1] (group) and value[2] (sub-code). Any packet shorter than 4 bytes is
     * logged and dropped before either byte is read.
     */
    override fun handler(value: ByteArray?) {
        super.handler(value)
        logDebug(TAG, "收到PPG测量状态->：${ConvertHelper.byte2HexForShow(value)}")
        value?.let {
            if (value.size < 4) {
                logError(TAG, "PPG原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
                return
            }
            when (value[1]) {
                1.toByte() -> {
                    // In group 1, value[3] holds the status for the read, set and device-report
                    // sub-codes alike.
                    val switchStatus = PPGSwitchStatus.value2PPGSwitchStatus(value[3])
                    when (value[2]) {
                        1.toByte() -> {
                            ppgSwitchOperaterListener?.onPPGSwitchStatusRead(switchStatus)
                        }
                        2.toByte() -> {
                            ppgSwitchOperaterListener?.onPPGSwitchStatusSetting(switchStatus)
                        }
                        3.toByte() -> {
                            ppgSwitchOperaterListener?.onPPGSwitchStatusReport(switchStatus)
                        }
                        else -> {
                        }
                    }
                }
                3.toByte() -> {
                    when (value[2]) {
                        1.toByte() -> {
                            // The device asks to start with 2 and to stop with any other value,
                            // matching the values requestRealTimeTransfer sends.
                            val isStart = value[3].toInt() == 2
                            logDebug(TAG, "收到授权请求PPG高频实时传输->${if (isStart) "开启" else "关闭"}")
                            ppgRealTimeTransferOptListener?.onDeviceRequestPPGRealTimeTransfer(isStart)
                        }
                        2.toByte() -> {
                            // value[3] of 1 means the device allowed the app's request, and any
                            // other value means it refused.
                            val isAllow = value[3].toInt() == 1
                            ppgRealTimeTransferOptListener?.onAppRequestPPGRealTimeTransfer(isAllow)
                        }
                        else -> {
                        }
                    }
                }
                2.toByte() -> {
                    when (value[2]) {
                        // In group 2 the sub-code byte carries the test mode for data packets. 0
                        // and 5 are the control sub-codes handled below.
                        PPGTestMode.MANUAL.value, PPGTestMode.AUTO.value -> {
                            if (value.size < 7) {
                                logError(TAG, "读取原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
                                return
                            }
                            val mode = PPGTestMode.toTestMode(value[2])
                            // Bytes 3–4 give the package index and bytes 5–6 the total. Each pair
                            // is passed to twoBytesToInt with the later byte first, the same
                            // pairing used for the 0xa0 and 0xa1 lengths.
                            val packageIndex = ConvertHelper.twoBytesToInt(value[4], value[3])
                            val totalPackage = ConvertHelper.twoBytesToInt(value[6], value[5])
                            // Package 0 is the group header. It is not added to totalPacketData,
                            // so its fields never reach parseRawData.
                            if (packageIndex == 0) {
                                if (value.size < 16) {
                                    logError(TAG, "读取原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
                                    return
                                }
                                totalPacketData.clear()
                                // The device counts groups from 0, but the index is stored
                                // 1-based: value[7] of 0 gives group 1. This is the value compared
                                // with dataCount to detect the last group.
                                val index = (value[7].toInt() and 0xFF)+1
                                ppgRawData = PPGRawData(index, mode)
                                // Timestamp is read from bytes 8–11, the CRC from bytes 12–13 and
                                // the length count from bytes 14–15, hence the 16-byte minimum.
                                val timestamp = ConvertHelper.bytesToInt(value, 8).toLong()
                                ppgRawData!!.timestamp = timestamp
                                val timeData = TimeData(timestamp)
                                val crc = ConvertHelper.twoBytesToInt(value[13], value[12])
                                ppgRawData!!.crc = crc
                                val count = ConvertHelper.twoBytesToInt(value[15], value[14])
                                ppgRawData!!.count = count
                                val message =
                                    "读取原始数据#【单组】首包 第${index}组数据。${timeData.toFullDateTimeString()}  总长=${count}"
                                logDebug(TAG, message)
                            } else {
                                if (ppgRawData == null) {
                                    logError(TAG, "读取原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
                                    return
                                }
                                totalPacketData.add(value)
                                // Packets are only buffered until the one whose index equals the
                                // total. For example, with a total of 3, packets 1 and 2 return
                                // here and packet 3 triggers parsing.
                                if (packageIndex != totalPackage) {
                                    return
                                }
                                parseRawData()
                                ppgReadData.ppgRawDataList.add(ppgRawData!!)
                                ppgRawDataReadListener?.onPPGRawDataRead(ppgRawData!!.index, ppgReadData.dataCount, ppgRawData!!)
                                logDebug(TAG, "读取原始数据#【单组】读取完成 第${ppgRawData!!.index}/${ppgReadData.dataCount}组数据:${ppgRawData!!.toString()}")
                                // The continue command is sent after every finished group,
                                // including the last one.
                                sendContinueCommand()
                                // Completion depends only on the 1-based index reaching the count
                                // from the summary packet. For example, a count of 3 completes
                                // after group 3, however many groups were actually received.
                                if (ppgReadData.dataCount == ppgRawData!!.index) {
                                    ppgRawDataReadListener?.onPPGRawDataReadComplete(ppgReadData)
                                    logDebug(TAG, "读取原始数据#【总数据】读取完成 ")
                                } else {
                                    logDebug(TAG, "读取原始数据#【单组】读取完成,开始读取下一组数据...")
                                }
                            }
                        }
                        0.toByte() -> {
                            totalPacketData.clear()
                            // The summary packet (sub-code 0) starts a whole read. It resets the
                            // shared ppgReadData, which is reused for every read. The count is an
                            // unsigned byte.
                            ppgReadData.dataCount = value[3].toInt() and 0xFF
                            ppgReadData.ppgRawDataList.clear()
                            ppgRawDataReadListener?.onPPGReadStart(ppgReadData.dataCount)
                            logDebug(
                                TAG,
                                "读取原始数据#【总数据】首包 一共需要读取${ppgReadData.dataCount}组数据。"
                            )
                        }
                        // Sub-code 5 ends a read early. The buffered packets and the partial group
                        // are left as they are.
                        5.toByte() -> {
                            logDebug(TAG, "读取原始数据#【总数据】收到读取终止包-->读取终止。")
                            ppgRawDataReadListener?.onPPGRawDataReadStop()
                        }
                        else -> logError(TAG, "读取原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
                    }
                }
                else -> logError(TAG, "PPG原始数据#【异常数据】-->${ConvertHelper.byte2HexForShow(value)}。")
            }
        }
    }

    /**
     * Rebuilds one group's payload and walks it as tagged segments. Each 0xa0 sets the per-second
     * length, each 0xa1 holds green bytes and each 0xa2 holds acc bytes. An acc segment that
     * follows green data produces one PPGSecondData added to the current group.
     */
    private fun parseRawData() {
        var payloadList = ArrayList<Byte>()
        for (packet in totalPacketData) {
            // The first 7 bytes of each packet are the marker, group, mode, package index and
            // total, so only the bytes after them are joined into the payload.
            val dest = packet.drop(7)
            logError(TAG, ">>>>>>>>>>>>> ${ConvertHelper.byte2HexForShow(packet)}")
            payloadList.addAll(dest)
        }
        val payload = payloadList.toByteArray()
        // Little-endian order only affects the 0xa2 length read through buffer.short. The other
        // lengths go through ConvertHelper.
        var buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        logError(TAG, ">>>>> 数据总长度=${payload.size}, 内容 = ${ConvertHelper.byte2HexForShow(payload)}")

        // 获取 Context
        val context = VPOperateManager.mContext
        // 文件名
        val fileName = "PPGRawData_${ppgRawData!!.index}.txt"
        // 保存原始数据的十六进制内容到文件
        saveTextToFile(context, fileName, ConvertHelper.byte2HexForShow(payload))


        // Holds the last 0xa0 value. It is passed into every second built after it, until the next
        // 0xa0 replaces it.
        var dataLength = 0
        // 用于后续acc段使用
        var greenDataRaw: ByteArray? = null

        // 循环处理所有数据片段
        loop@ while (buffer.hasRemaining()) {
            // 读取数据类型标识
            val dataType = buffer.get().toUByte().toInt()

            when (dataType) {
                0xa0 -> {
                    if (buffer.remaining() < 2) {
                        logError(TAG, "-parseSinglePPGRawData- 数据不完整")
                        // A truncated segment stops parsing. Seconds already added to the group
                        // are kept.
                        break@loop
                    }
                    val lengthBytes = byteArrayOf(buffer.get(), buffer.get())
                    dataLength = ConvertHelper.twoBytesToInt(lengthBytes[1], lengthBytes[0])
                    logDebug(TAG, "-parseSinglePPGRawData- oneSecondDataLength = $dataLength bytes = ${ConvertHelper.byte2HexForShow(lengthBytes)}")
                    // Clearing the green data here means an acc segment that directly follows a
                    // new 0xa0 produces no second.
                    greenDataRaw = null // 重置green数据
                }

                0xa1 -> {
                    if (buffer.remaining() < 2) {
                        logError(TAG, "-parseSinglePPGRawData- 数据不完整")
                        break@loop
                    }
                    val lengthBytes = byteArrayOf(buffer.get(), buffer.get())
                    // 读取green数据的长度
                    val greenDataLength = ConvertHelper.twoBytesToInt(lengthBytes[1], lengthBytes[0])
                    logDebug(TAG, "-parseSinglePPGRawData- greenDataLength = $greenDataLength")
                    // The declared length is checked against what remains before allocating, so a
                    // short payload stops parsing instead of throwing from buffer.get.
                    if (buffer.remaining() < greenDataLength) {
                        logError(TAG, "-parseSinglePPGRawData- 数据不完整")
                        break@loop
                    }
                    // 根据长度读取数据
                    greenDataRaw = ByteArray(greenDataLength)
                    buffer.get(greenDataRaw)
                }

                0xa2 -> {
                    if (buffer.remaining() < 2) {
                        logError(TAG, "-parseSinglePPGRawData- 数据不完整")
                        break@loop
                    }
                    // 读取acc数据的长度
                    val accDataLength = buffer.short.toUShort().toInt()
                    logDebug(TAG, "-parseSinglePPGRawData- accDataLength = $accDataLength")
                    if (buffer.remaining() < accDataLength) {
                        logError(TAG, "-parseSinglePPGRawData- 数据不完整")
                        break@loop
                    }
                    // 根据长度读取数据
                    val accData = ByteArray(accDataLength)
                    buffer.get(accData)

                    // 当我们遇到acc段时，之前读取的green数据是完整的，可以添加到列表
                    if (greenDataRaw != null) {
                        val ppgSecondData = PPGSecondData(dataLength, greenDataRaw, accData)
                        ppgRawData!!.ppgSecondDataList.add(ppgSecondData)
                    }
                }

                else -> {
                    // An unknown tag uses up only its own byte, so the loop carries on with the
                    // next byte as a new tag.
                    val message = "Error: Unknown data type ${"0x%02X".format(dataType)} encountered."
                    println(message)
                }
            }
        }
    }

    /**
     * Sends EB 02 04 01. It relies on the connection stored by startRawDataRead.
     */
    private fun sendContinueCommand() {
        val command = byteArrayOf(
            0xEB.toByte(),
            2,
            4,
            1
        )
        logDebug(TAG, "单组PPG数据接受结束，发送【继续】发送指令 --> ${ConvertHelper.byte2HexForShow(command)}")
        send(command, mClient, mac, bleWriteResponse)
    }

    /**
     * A file with the same name is overwritten, so a later group with the same index replaces the
     * earlier dump. Errors are only logged, so parsing carries on whether the file is written or
     * not.
     */
    fun saveTextToFile(context: Context, filename: String, textContent: String) {
        // 使用 Context.getExternalFilesDir() 方法获取应用的外部存储目录
        val directory = context.getExternalFilesDir(null)

        // 检查目录是否为null（例如，当外部存储未挂载或不可用时可能会出现）
        if (directory == null) {
            Log.e("FileSave", "无法获取外部存储目录，请检查设备状态或存储是否可用。")
            return
        }

        // 创建一个File对象，指定我们要保存的文件名及路径
        val file = File(directory, filename)

        // 打印目标文件路径
        Log.d("FileSave", "目标文件路径: ${file.absolutePath}")

        try {
            // 使用writeText()方法将字符串内容写入文件
            file.writeText(textContent)
            Log.i("FileSave", "文本已成功保存到: ${file.absolutePath}")
        } catch (e: IOException) {
            // 捕获IO异常，并打印错误信息
            Log.e("FileSave", "保存文件失败: ${e.message}")
            // The failure is logged twice, once with its message and once with a stack trace, and
            // the method returns normally.
            e.printStackTrace()
        }
    }
}

/*
 * Sends sport-control, sport-data-read and sport-state commands as 20-byte packets starting with
 * 0xDA, and rebuilds the device's multi-frame sport reports into SportControlDataInfo. handler
 * splits replies by byte 1. Channel 1 is an acknowledgement turned into a success or failure
 * callback. Every other channel carries numbered frames, which are collected in frameBuffer until
 * frameTotal of them are held. Frame 1 resets the buffer, so frames of a report that arrive before
 * its frame 1 are not kept. Complete frames are sorted by frame number, stripped of their
 * four-byte headers, joined, and parsed as type, length, value fields.
 */
package app.ppg

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.veepoo.protocol.listener.data.IDeviceSportReportListener
import com.veepoo.protocol.listener.data.ISportControlOptListener
import com.veepoo.protocol.model.datas.SportControlDataInfo
import com.veepoo.protocol.model.enums.ESportControlType
import com.veepoo.protocol.model.enums.ESportType
import com.veepoo.protocol.util.VpBleByteUtil
import dorbenix.ConvertHelper
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The constructor is public, so only callers that go through instance share one handler and its
 * frame state.
 */
class SportControlHandler : com.veepoo.protocol.BaseHandler() {
    companion object {
        val instance: SportControlHandler
            get() = InstanceHolder.instance
    }

    private var sportControlListener: ISportControlOptListener? = null
    private var sportReportListener: IDeviceSportReportListener? = null
    /**
     * Frame count announced by byte 6 of frame 1. It starts at 0, so the size check in handler
     * discards frames seen before any frame 1.
     */
    private var frameTotal = 0
    /**
     * controlSport and readSportData set this to 1. It is copied into info.con when a report
     * carries the 0xA2 field.
     */
    private var sessionFlag = 0
    private var frameBuffer: MutableList<ByteArray?> = ArrayList()

    override fun controlSport(
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse,
        controlType: ESportControlType,
        sportType: ESportType
    ) {
        super.controlSport (client, mac, bleWriteResponse, controlType, sportType)
        // Packet layout: byte 0 is 0xDA, byte 1 is the sub-command (1 here), bytes 2 and 3 are the
        // sport type low byte first, byte 4 is the control type, and the rest stays zero. A type
        // value of 0x0102 is sent as 0x02, 0x01.
        val sendData = ByteArray(20)
        sendData[0] = 0xDA.toByte()
        sendData[1] = 1
        sessionFlag = 1
        val type = sportType.value
        sendData[2] = (type and 0xff).toByte()
        sendData[3] = (type shr 8 and 0xff).toByte()
        sendData[4] = controlType.value.toByte()
        send(sendData, client, mac, bleWriteResponse)
    }

    override fun readSportData(
        client: BluetoothClient?,
        mac: String?,
        bleWriteResponse: BleWriteResponse,
        sportType: ESportType
    ) {
        super.readSportData (client, mac, bleWriteResponse, sportType)
        val sendData = ByteArray(20)
        sendData[0] = 0xDA.toByte()
        sendData[1] = 2
        sessionFlag = 1
        val type = sportType.value
        sendData[2] = (type and 0xff).toByte()
        sendData[3] = (type shr 8 and 0xff).toByte()
        // Same layout as controlSport, but with sub-command 2 and a fixed 2 in byte 4.
        sendData[4] = 2
        send(sendData, client, mac, bleWriteResponse)
    }

    fun setSportReportListener(sportReportListener: IDeviceSportReportListener?) {
        this.sportReportListener = sportReportListener
    }

    fun setSportControlListener(sportControlListener: ISportControlOptListener?) {
        this.sportControlListener = sportControlListener
    }

    override fun readSportState(
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse
    ) {
        super.readSportState (client, mac, bleWriteResponse)
        val sendData = ByteArray(20)
        // Only the 0xDA marker is set, so bytes 1 to 19 stay zero.
        sendData[0] = 0xDA.toByte()
        send(sendData, client, mac, bleWriteResponse)
    }

    override fun handler(value: ByteArray) {
        super.handler (value)
        // Byte 2 is read for every frame, so anything under three bytes is dropped.
        if (value.size < 3) return
        val channel = value[1]
        val operateResult = value[2].toInt() and 0xFF
        if (channel.toInt() != 1) {
            if (value.size < 4) return
            val frameNumber = value[3].toInt() and 0xFF
            // the first frame carries the total frame count
            if (frameNumber == 1) {
                if (value.size < 7) return
                // Byte 6 of frame 1 sets how many frames to expect, and the buffer is cleared so
                // this report starts empty. A value of 3 means three frames are collected,
                // including this one.
                frameTotal = value[6].toInt() and 0xFF
                frameBuffer.clear()
            }
            // Frames beyond the announced count are ignored, as are all frames while frameTotal is
            // 0. Duplicates within the count are not filtered and take up slots.
            if (frameBuffer.size >= frameTotal) return
            frameBuffer.add (value)
            // Assembly runs once all frameTotal frames are buffered, whatever order they came in.
            if (frameBuffer.size == frameTotal) {
                // 读取结束，拼接有效数据
                val byteArray = concatFrames (frameBuffer)
                "读取结束，拼接有效数据：${ConvertHelper.bytesToHexString(byteArray)}"
                // Reports on channel 3 reach both listeners. Any other channel except 1 reaches
                // only the control listener.
                val info = parseSportData (byteArray)
                val listener = sportControlListener
                if (channel.toInt() == 3) {
                    listener?.onSportControlDataChange (info)
                    sportReportListener?.onSportControlDataChange (info)
                } else {
                    listener?.onSportControlDataChange (info)
                }
            }
        } else {
            val listener = sportControlListener
            // On channel 1, byte 2 equal to 1 means success and any other value means failure.
            if (operateResult == 1) {
                listener?.onSportControlOptSuccess()
            } else {
                listener?.onSportControlOptFail()
            }
        }
    }

    private fun concatFrames(frames: MutableList<ByteArray?>): ByteArray {
        // Frames are ordered by byte 3, the frame number, and bytes 0 to 3 of each are dropped, so
        // a 20-byte frame adds 16 payload bytes.
        val sortedFrames = frames.sortedBy { it!![3] }
        val result = mutableListOf<Byte>()

        for (frame in sortedFrames) {
            ConvertHelper.bytesToHexString(frame!!)
            result.addAll (frame.slice (4 until frame.size))
        }

        return result.toByteArray()
    }

    private fun parseSportData(byteData: ByteArray): SportControlDataInfo {
        val info = SportControlDataInfo()

        val byteBuffer = ByteBuffer.wrap (byteData).order (ByteOrder.LITTLE_ENDIAN)
        try {
        // Each field is a type byte, then a length byte that is read and skipped, then a value
        // whose width is fixed by the type and not by the length byte.
        while (byteBuffer.position() < byteData.size) {
            val param = ByteArray(1)
            val type = byteBuffer.get()
            // The 0xA0 value byte is read and discarded. If frame 1's payload opens with this
            // field, that byte is the one handler took as frameTotal.
            if (type == 160.toByte()) {
                // len
                byteBuffer.get()
                byteBuffer.get()
            } else if (type == 161.toByte()) {
                // len
                byteBuffer.get()
                val lowByte = byteBuffer.get()
                val highByte = byteBuffer.get()
                // The two value bytes arrive low first and are passed high first.
                val sType = VpBleByteUtil.twoByteToUnsignedInt(highByte, lowByte)
                info.sportType = ESportType.getSportType(sType)
            } else if (type == 162.toByte()) {
                // len
                byteBuffer.get()
                // con comes from sessionFlag, not from the payload.
                info.con = sessionFlag
                info.opCode = (byteBuffer.get().toInt() and 0xFF)
            } else if (type == 163.toByte()) {
                // len
                byteBuffer.get()
                info.runState = (byteBuffer.get().toInt() and 0xFF)
            } else if (type == 164.toByte()) {
                // len
                byteBuffer.get()
                info.deviceState = (byteBuffer.get().toInt() and 0xFF)
            } else if (type == 165.toByte()) {
                // len
                byteBuffer.get()
                val byte1 = byteBuffer.get()
                val byte2 = byteBuffer.get()
                val byte3 = byteBuffer.get()
                val byte4 = byteBuffer.get()
                val bytes = byteArrayOf(byte1, byte2, byte3, byte4)
                // The 0xA5, 0xA6 and 0xA8 fields each carry four value bytes, passed in the order
                // received.
                info.sportDuration = VpBleByteUtil.littleEndianByteArray2Int(bytes)
            } else if (type == 166.toByte()) {
                // len
                byteBuffer.get()
                val byte1 = byteBuffer.get()
                val byte2 = byteBuffer.get()
                val byte3 = byteBuffer.get()
                val byte4 = byteBuffer.get()
                val bytes = byteArrayOf(byte1, byte2, byte3, byte4)
                info.distance = VpBleByteUtil.littleEndianByteArray2Int(bytes)
            } else if (type == 167.toByte()) {
                // len
                byteBuffer.get()
                info.heartRate = (byteBuffer.get().toInt() and 0xFF)
            } else if (type == 168.toByte()) {
                // len
                byteBuffer.get()
                val byte1 = byteBuffer.get()
                val byte2 = byteBuffer.get()
                val byte3 = byteBuffer.get()
                val byte4 = byteBuffer.get()
                val bytes = byteArrayOf(byte1, byte2, byte3, byte4)
                info.calories = VpBleByteUtil.littleEndianByteArray2Int(bytes)
            } else if (type == 169.toByte()) {
                // len
                byteBuffer.get()
                val byte1 = byteBuffer.get()
                val byte2 = byteBuffer.get()
                // The 0xA9 and 0xAA fields carry two value bytes, low first, passed high first, as
                // for the sport type.
                info.pace = VpBleByteUtil.twoByteToUnsignedInt(byte2, byte1)
            } else if (type == 170.toByte()) {
                // len
                byteBuffer.get()
                val byte1 = byteBuffer.get()
                val byte2 = byteBuffer.get()
                info.speed = VpBleByteUtil.twoByteToUnsignedInt(byte2, byte1)
            } else {
                // An unknown type consumes only its own byte, so the next byte is read as a new
                // type.
                for (j in param.indices) {
                    param[j] = type
                }
                "====> type = ${ConvertHelper.bytesToHexString(param)}"
            }
        }
        } catch (e: BufferUnderflowException) {
            // a truncated trailing field is ignored
        }
        // When a field runs past the end, BufferUnderflowException ends the loop, and the fields
        // parsed up to that point are still returned.
        return info
    }

    /**
     * Creates the shared handler on first access to instance.
     */
    private object InstanceHolder {
        val instance: SportControlHandler = SportControlHandler()
    }
}

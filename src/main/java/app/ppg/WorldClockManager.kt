/*
 * Keeps a phone-side copy of a watch's world clock list and exchanges 20-byte frames with the
 * watch over BLE. Every frame starts with 0xBE, and the second byte picks the command: add (1),
 * read (2), move (3) or delete (4). Outgoing calls build and send a frame, and for add, delete and
 * move they also record what was asked. handler later receives the watch's reply frames, applies
 * the recorded change to worldClocks on success and reports the result to the listener. A read
 * reply can span several frames, which are gathered, joined and parsed from a tag-length-value
 * layout into WorldClock objects that replace the local list, and moving by clock relies on that
 * list, so a read should come first.
 */
package app.ppg

import android.os.SystemClock
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.veepoo.protocol.listener.data.IWorldClockOptListener
import com.veepoo.protocol.model.datas.WorldClock
import dorbenix.ByteUtils
import dorbenix.ConvertHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.experimental.and

/**
 * The state below is per instance, so replies must be fed to handler on the same instance that
 * sent the requests, which getInstance provides.
 */
class WorldClockManager : com.veepoo.protocol.BaseHandler() {

    /**
     * Adds and deletes wait here in the order they were sent, and each ack, success or failure,
     * takes the oldest one, so a batch sent without waiting for acks keeps every clock.
     */
    private val pendingAdd = ConcurrentLinkedQueue<WorldClock>()
    private val pendingDelete = ConcurrentLinkedQueue<WorldClock>()
    /**
     * Set by either moveWorldClock overload and read when a move ack arrives, which swaps these
     * two clocks in worldClocks; neither is cleared afterwards, and the index overload leaves the
     * old values when an index is out of range.
     */
    private var moveFrom: WorldClock? = null
    private var moveTo: WorldClock? = null
    /**
     * Receives success and failure callbacks from handler and from the clock-based move; while it
     * is null, results are dropped.
     */
    private var listener: IWorldClockOptListener? = null
    /**
     * Frames of a multi-frame read reply, collected by handler from the frame numbered 1 up to the
     * frame whose number equals the total.
     */
    private val packets = mutableListOf<ByteArray>()
    private val clocks = mutableListOf<WorldClock>()
    /**
     * Local list in device order, replaced by each completed read and patched by add, delete and
     * move acks; indexOfClock searches it.
     */
    private var worldClocks = mutableListOf<WorldClock>()

    /**
     * Walks one clock's content as tag, one-byte length, value: A1 holds the id, A2 the time
     * difference and A3 the name. A tag other than these consumes only its own byte, so the loop
     * steps over padding. Missing tags leave id 0, timeZone 0 and an empty name, and a repeated
     * tag overwrites the earlier value.
     */
    private fun parseWorldClock(byteData: ByteArray): WorldClock {
        var id = 0
        var timeZone = 0
        var timeZoneName = ""

        val length = byteData.size
        val buffer = ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.position() < length) {
            when (val type = buffer.get()) {
                // id
                (0xA1).toByte() -> {
                    val len = buffer.get()
                    // readField leaves the buffer just past the value, which is what lets the
                    // while loop resume at the next tag.
                    val data = readField(len.toInt(), buffer, "0xA1", byteData)
                    id = ByteUtils.bytesToInt(data)
                    StringBuilder().apply {
                        append("A1->(ID)-> ").append(id).append(" -> ")
                        append(ConvertHelper.bytesToHex(data))
                    }
                }

                // 时差
                (0xA2).toByte() -> {
                    val len = buffer.get()
                    val data = readField(len.toInt(), buffer, "0xA2", byteData)
                    timeZone = ByteUtils.bytesToInt(data)
                    StringBuilder().apply {
                        append("A2->(时差)-> ").append(timeZone).append(" -> ")
                        append(ConvertHelper.bytesToHex(data))
                    }
                }

                // 时区名
                (0xA3).toByte() -> {
                    val len = buffer.get()
                    val data = readField(len.toInt(), buffer, "0xA3", byteData)
                    timeZoneName = ByteUtils.bytesToUtf8String(data)
                    StringBuilder().apply {
                        append("A3->(时区)-> ").append(timeZoneName).append(" -> ")
                        append(ConvertHelper.bytesToHex(data))
                    }
                }


                else -> {
                    StringBuilder().apply {
                        append("parse2WorldClock====> ")
                        append("type = ")
                        append(ConvertHelper.bytesToHex(ByteArray(1).let {
                            for (i in it.indices) {
                                it[i] = 0xFF.toByte() and type
                            }
                            return@let it
                        }))
                    }
                }
            }
        }
        val worldClock = WorldClock(id, timeZone, timeZoneName)
        StringBuilder().apply {
            append("解析读取世界时钟---> ")
            append(worldClock)
        }
        return worldClock
    }

    /**
     * Linear search for the first clock in worldClocks with a matching id, returning its position,
     * or -1 when none matches or the list is empty. The clock-based move sends this position to
     * the watch as the slot number, so it is only right while worldClocks follows the watch's
     * order.
     */
    private fun indexOfClock(id: Int): Int {
        if (worldClocks.isNotEmpty()) {
            for (i in worldClocks.indices) {
                if (worldClocks[i].id == id) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * 构建一个包就和一个帧的条件限制是一样的，20字节
     */
    private fun buildPacket(packageNumber: Int, totalPackage: Int, content: ByteArray): ByteArray {
        // Layout: 0xBE, command 1 (add), 1-based frame number, frame total, then 16 content bytes
        // starting at (packageNumber - 1) * 16, zero-filled past the content's end. Example: 20
        // content bytes and frame 2 copy bytes 16..19 into positions 4..7 and zero positions
        // 8..19.
        val packet = ByteArray(20)
        packet[0] = 0xBE.toByte()
        packet[1] = 1
        packet[2] = packageNumber.toByte()
        packet[3] = totalPackage.toByte()
        for (i in 0 until 16) {
            val index = (packageNumber - 1) * 16 + i
            if (index < content.size) {
                packet[i + 4] = content[index]
            } else {
                packet[i + 4] = 0
            }
        }
        return packet
    }

    /**
     * Serialises one clock into the same tag layout that parseWorldClocks reads: A0, a two-byte
     * length, then A1 01 id, A2 01 time difference, and A3 with the name's length and bytes. The
     * id and the time difference are cut to their low byte, and so is the name length. Example: a
     * 5-byte name gives a 16-byte array whose length field holds 13 and fits one frame payload; a
     * 6-byte name makes 17 bytes and needs two frames.
     */
    private fun encodeWorldClock(worldClock: WorldClock): ByteArray {
        // toByteArray without arguments encodes UTF-8 in Kotlin, so the name length counts bytes,
        // not characters.
        val timeZoneNameBytes = worldClock.timeZoneName.toByteArray()
        StringBuilder().apply {
            append(worldClock).append(" ")
            append("---- ")
            append(ConvertHelper.bytesToHex(timeZoneNameBytes))
        }
        //11位固定值 = A0(1) + 长度(2) + A1,长度,ID(3) + A2,长度,时差(3) + A3,时区名长度(2)，其后是时区名字节
        val bytes = ByteArray(11 + timeZoneNameBytes.size)
        var index = 0
        bytes[index++] = 0xA0.toByte()
        //内容1（2个字节）： 从第四位开始的长度
        val lengthBytes = ConvertHelper.intToBytes(bytes.size - 3)
        bytes[index++] = (lengthBytes[0])
        bytes[index++] = (lengthBytes[1])

        // 设置 ID
        bytes[index++] = 0xA1.toByte()
        val idLen: Byte = 0x01
        bytes[index++] = idLen
        bytes[index++] = worldClock.id.toByte()

        // 设置时差
        //A2 + 时差长度 + 时差字节

        bytes[index++] = 0xA2.toByte()
        // The time difference reuses idLen because both values take one byte.
        bytes[index++] = idLen
        val timeZone = worldClock.timeZone
        bytes[index++] = (timeZone.toByte())
        // 设置时区名称

        bytes[index++] = 0xA3.toByte()
        val timeZoneLen = timeZoneNameBytes.size
        bytes[index++] = (timeZoneLen.toByte())
        timeZoneNameBytes.forEach { bytes[index++] = it }
        return bytes
    }

    // 读取固定长度拿到数据
    private fun readField(
        length: Int,
        buffer: ByteBuffer,
        type: String,
        byteData: ByteArray
    ): ByteArray {
        StringBuilder().apply {
            append("--------")
            append(type)
            append("---------- length = ")
            append(length)
                .append("  [")
                .append(buffer.position())
                .append(" - ")
                .append(buffer.position() + length)
                .append("]")
        }
        StringBuilder().apply {
            append("--------> =")
                .append(" ")
                .append(ConvertHelper.bytesToHex(byteData))
        }
        // Returns the length bytes starting at the buffer's current position and moves the buffer
        // past them before copying. A field longer than what remains makes position throw
        // IllegalArgumentException, which is caught by the try block in parseWorldClocks.
        val startPosition = buffer.position()
        buffer.position(startPosition + length)
        var contentBytes = ByteArray(0)
        try {
            contentBytes = byteData.slice(startPosition until startPosition + length).toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return contentBytes
    }

    /**
     * Rebuilds a read reply from its frames: sorts them by the frame number in byte 3, drops each
     * frame's first five bytes and concatenates the rest. The first two joined bytes form a
     * length, passed to combineBytes in reversed order like the ids in handler, and it is clamped
     * to the joined size; fewer than two joined bytes yields an empty array.
     */
    private fun joinPackets(packetList: MutableList<ByteArray>): ByteArray {
        val sortedPackets = packetList.sortedWith(PacketIndexComparator())
        val fullContentList = mutableListOf<Byte>()
        for (packet in sortedPackets) {
            ConvertHelper.bytesToHex(packet)
            val contentBytes = packet.slice(5..packet.lastIndex)
            contentBytes.forEach { fullContentList.add(it) }
        }
        val fullContent = fullContentList.toByteArray()
        if (fullContent.size < 2) {
            return ByteArray(0)
        }
        val validLength = ConvertHelper.combineBytes(fullContent[1], fullContent[0])
            .coerceIn(0, fullContent.size)
        val validContent = ByteArray(validLength)
        // Bytes from index 2 up to validLength move to the front; for validLength 10, joined bytes
        // 2..9 land at 0..7 and the array's last two positions stay zero.
        for (i in 2 until validLength) {
            validContent[i - 2] = fullContent[i]
        }
        return validContent
    }

    /**
     * Splits the joined reply into A0 records: each A0 is followed by a two-byte length, then that
     * many bytes holding one clock, which parseWorldClock decodes. Any other byte is skipped on
     * its own, so zero bytes between or after records are passed over. A record that throws is
     * dropped, and parsing goes on from wherever the buffer stopped.
     */
    private fun parseWorldClocks(byteData: ByteArray): List<WorldClock> {
        // This local list shadows the field of the same name; the field is replaced only by
        // handler, after parsing.
        val worldClocks = mutableListOf<WorldClock>()
        val length = byteData.size
        val buffer = ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.position() < length) {
            val type = buffer.get()
            when (type) {
                //世界时钟列表
                (0xA0).toByte() -> {
                    try {
                        val lengthLow = buffer.get()
                        val lengthHigh = buffer.get()
                        val sizeValue = ByteUtils.bytesToInt(byteArrayOf(lengthLow, lengthHigh))
                        StringBuilder().apply {
                            append("A0->(length)->").append(sizeValue)
                        }
                        val contentBytes = readField(sizeValue, buffer, "0xA0", byteData)
                        StringBuilder().apply {
                            append("A0->(世界时钟)->").append(ConvertHelper.bytesToHex(contentBytes))
                        }
                        val worldClock = parseWorldClock(contentBytes)
                        StringBuilder().apply {
                            append("解析成功：")
                            append(worldClock)
                        }
                        worldClocks.add(worldClock)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                else -> {
                    StringBuilder().apply {
                        append("====> type = ")
                        append(
                            ConvertHelper.bytesToHex(
                                ByteArray(1).let {
                                    for (i in it.indices) {
                                        it[i] = 0xFF.toByte() and type
                                    }
                                    return@let it
                                })
                        )
                    }
                }
            }
        }
        return worldClocks
    }

    /**
     * 按位置移动世界时钟
     */
    override fun moveWorldClock(
        from: Int,
        to: Int,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.moveWorldClock(from, to, client, mac, bleWriteResponse)
        // Both clocks are recorded only when both indices fall inside worldClocks, so that the ack
        // can swap them; otherwise the frame is still sent and moveFrom and moveTo keep their
        // earlier values.
        if (worldClocks.isNotEmpty() && worldClocks.size > from && worldClocks.size > to) {
            moveFrom = worldClocks[from]
            moveTo = worldClocks[to]
        }

        // 协议
        val packet = ByteArray(20)
        // Frame: 0xBE, command 3, source index, target index, with each index cut to one byte and
        // the remaining bytes zero.
        packet[0] = 0xBE.toByte()
        packet[1] = 3
        packet[2] = from.toByte()
        packet[3] = to.toByte()

        StringBuilder().apply {
            append("发送移动世界时钟命令：")
            append("from:").append(from)
            append(" -> to:").append(to)
            append(" . ")
            append(ConvertHelper.bytesToHex(packet))
        }
        send(packet, client, mac, bleWriteResponse)
    }

    /**
     * Queues the clock before sending so that the ack, handled later in handler, can find it. The
     * encoded clock is split into one frame per 16-byte chunk, and the frames are sent in order
     * with a 10 ms pause before each.
     */
    override fun addWorldClock(
        worldClock: WorldClock,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.addWorldClock(worldClock, client, mac, bleWriteResponse)
        pendingAdd.add(worldClock)
        val bytes: ByteArray = encodeWorldClock(worldClock)
        StringBuilder().apply {
            append("世界时钟 byte内容：")
            append(ConvertHelper.bytesToHex(bytes))
        }

        // 计算总包数
        val totalPacketCount = (bytes.size / 16) + if (bytes.size % 16 == 0) 0 else 1

        // 分包并发送
        val packets = mutableListOf<ByteArray>()
        // totalPacketCount is the size divided by 16, rounded up: 16 bytes give 1 frame and 17
        // give 2. The frames are numbered from 1, as buildPacket expects, and this local list is
        // separate from the read-reply field.
        for (i in 1..totalPacketCount) {
            val packet = buildPacket(i, totalPacketCount, bytes)
            packets.add(packet)
        }
        for (packet in packets) {
            // The pause blocks whichever thread called, such as the worker thread started by
            // addWorldClocks.
            SystemClock.sleep(10)
            StringBuilder().apply {
                append("发送设置世界时钟命令：")
                append(ConvertHelper.bytesToHex(packet))
            }
            send(packet, client, mac, bleWriteResponse)
        }
    }

    /**
     * Asks the watch for its list with the frame 0xBE, 2, then crc cut to 16 bits and split by
     * ConvertHelper.highByte and lowByte into bytes 2 and 3. The reply arrives in handler as
     * command 3...
     */
    override fun readWorldClock(
        crc: Int,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.readWorldClock(crc, client, mac, bleWriteResponse)

        // 协议
        val packet = ByteArray(20)
        packet[0] = 0xBE.toByte()
        packet[1] = 2

        val crcShort = crc.toShort()
        packet[2] = ConvertHelper.highByte(crcShort)
        packet[3] = ConvertHelper.lowByte(crcShort)

        StringBuilder().apply {
            append("发送读取世界时钟命令：")
            append(ConvertHelper.bytesToHex(packet))
        }

        send(packet, client, mac, bleWriteResponse)
    }

    /**
     * 移动世界时钟
     * @param from WorldClock
     * @param to WorldClock
     */
    override fun moveWorldClock(
        from: WorldClock,
        to: WorldClock,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.moveWorldClock(from, to, client, mac, bleWriteResponse)
        // A clock missing from worldClocks has no position to send, so the move fails here.
        if (indexOfClock(from.id) == -1 || indexOfClock(to.id) == -1) {
            listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.MOVE)
            return
        }
        moveFrom = from
        moveTo = to

        // 协议
        val packet = ByteArray(20)
        packet[0] = 0xBE.toByte()
        packet[1] = 3
        // indexOfClock runs again here, so the positions sent are those in worldClocks at this
        // moment; the ack looks them up once more to do the swap.
        packet[2] = indexOfClock(from.id).toByte()
        //移动到的位置
        packet[3] = indexOfClock(to.id).toByte()


        StringBuilder().apply {
            append("发送移动世界时钟命令：")
            append("from:").append(from)
            append(" -> to:").append(to)
            append(" . ")
            append(ConvertHelper.bytesToHex(packet))
        }
        send(packet, client, mac, bleWriteResponse)
    }

    /**
     *
     * 删除世界时钟
     * @param worldClock WorldClock
     */
    override fun deleteWorldClock(
        worldClock: WorldClock,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        // Queued before sending so the matching ack in handler removes this clock from
        // worldClocks. The frame carries only the id's low byte after 0xBE, 4.
        super.deleteWorldClock(worldClock, client, mac, bleWriteResponse)
        pendingDelete.add(worldClock)

        // 协议
        val packet = ByteArray(20)
        packet[0] = 0xBE.toByte()
        packet[1] = 4
        packet[2] = worldClock.id.toByte()

        StringBuilder().apply {
            append("发送删除世界时钟命令：")
            append("delete:").append(worldClock)
            append("  . ")
            append(ConvertHelper.bytesToHex(packet))
        }
        send(packet, client, mac, bleWriteResponse)
    }

    override fun addWorldClocks(
        worldClocks: List<WorldClock>,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.addWorldClocks(worldClocks, client, mac, bleWriteResponse)

        // Sends from a new thread and returns at once. Each clock goes out through addWorldClock
        // with a 30 ms gap, and pendingAdd matches the acks to the clocks in order, so the watch's
        // results reach the caller only through the listener.
        Thread {
            for (worldClock in worldClocks) {
                addWorldClock(worldClock, client, mac, bleWriteResponse)
                SystemClock.sleep(30)
            }
        }.start()
    }

    override fun deleteWorldClocks(
        worldClocks: List<WorldClock>,
        client: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse?
    ) {
        super.deleteWorldClocks(worldClocks, client, mac, bleWriteResponse)
        // Same pattern as addWorldClocks: deleteWorldClock is called per clock on a new thread
        // with a 30 ms gap, and pendingDelete pairs each ack with its clock.
        Thread {
            for (worldClock in worldClocks) {
                deleteWorldClock(worldClock, client, mac, bleWriteResponse)
                SystemClock.sleep(30)
            }
        }.start()
    }


    fun setListener(listener: IWorldClockOptListener?) {
        // Replaces any earlier listener; passing null stops the callbacks.
        this.listener = listener
    }

    override fun handler(data: ByteArray?) {
        super.handler(data)
        data?.let {
            // Dispatches on byte 1, the command, with byte 2 as status: 1 means success and 0
            // means failure, while any other status does nothing and leaves the pending queues as
            // they are. Success replies carry an id in bytes 3 and 4, passed to combineBytes with
            // byte 4 first.
            when (it[1].toInt()) {
                //添加世界时钟
                1 -> {
                    when {
                        it[2].toInt() == 1 -> {
                            val id = ConvertHelper.combineBytes(it[4], it[3])
                            // An ack with no add pending leaves the list as it is.
                            pendingAdd.poll()?.let { clock -> worldClocks.add(clock) }
                            listener?.onWorldClockOptSuccess(
                                IWorldClockOptListener.WorldClockOpt.ADD,
                                id
                            )
                        }

                        it[2].toInt() == 0 -> {
                            // The failed add leaves the queue too, so the next ack lines up with
                            // the next clock sent.
                            pendingAdd.poll()
                            listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.ADD)
                        }
                    }
                }
                //读取
                2 -> {
                    when {
                        it[2].toInt() == 1 -> {
                            val packetNumber = it[3]
                            val packetTotal = it[4]
                            // Frame number and total both 0 means the watch has no clocks, so the
                            // local list is emptied and an empty list is reported.
                            if (packetNumber.toInt() == 0 && packetTotal.toInt() == 0) {
                                worldClocks.clear()
                                listener?.onWorldClockReadSuccess(ArrayList(), 0)
                            } else {
                                // Frame 1 starts a new reply and drops the frames of any earlier
                                // unfinished read.
                                if (packetNumber.toInt() == 1) {
                                    packets.clear()
                                }
                                packets.add(it)
                                // The reply counts as complete when a frame's number equals the
                                // total; joinPackets then sorts whatever frames were gathered.
                                if (packetNumber == packetTotal) {
                                    val dataValid = joinPackets(packets)
                                    StringBuilder().apply {
                                        append("读取结束，拼接有效数据：")
                                        append(ConvertHelper.bytesToHex(dataValid))
                                    }
                                    val parsedClocks = parseWorldClocks(dataValid)
                                    var clockIndex = 0
                                    for (worldClock in parsedClocks) {
                                        StringBuilder().apply {
                                            append("读取结束，解析世界时钟【")
                                            append(clockIndex++).append("】：")
                                            append(worldClock)
                                        }
                                    }
                                    worldClocks.clear()
                                    worldClocks.addAll(parsedClocks)
                                    // The listener always gets 0 as the second argument here.
                                    listener?.onWorldClockReadSuccess(parsedClocks, 0)
                                }
                            }

                        }

                        it[2].toInt() == 0 -> {
                            listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.READ)
                        }
                    }
                }

                //移动
                3 -> if (it[2].toInt() == 1) {
                    val id = ConvertHelper.combineBytes(it[4], it[3])
                    if (worldClocks.isNotEmpty()) {
                        val from: WorldClock? = moveFrom
                        val to: WorldClock? = moveTo
                        if (from != null && to != null) {
                            // 查找物品在 worldClocks 中的索引
                            val fromIndex = indexOfClock(from.id)
                            val toIndex = indexOfClock(to.id)

                            // 如果物品存在于 worldClocks 中
                            if (fromIndex != -1 && toIndex != -1) {

                                // 将物品移动到指定位
                                worldClocks.set(fromIndex, to)

                                // 将物品移动到指定位
                                worldClocks.set(toIndex, from)
                            }


                        }
                    }
                    listener?.onWorldClockOptSuccess(
                        IWorldClockOptListener.WorldClockOpt.MOVE,
                        id
                    )
                } else {
                    if (it[2].toInt() == 0 && listener != null) {
                        listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.MOVE)
                    }
                }

                //删除
                4 -> if (it[2].toInt() == 1) {
                    val id = ConvertHelper.combineBytes(it[4], it[3])
                    // Removes the first element equal to the oldest pending delete.
                    pendingDelete.poll()?.let { clock -> worldClocks.remove(clock) }
                    listener?.onWorldClockOptSuccess(
                        IWorldClockOptListener.WorldClockOpt.DELETE,
                        id
                    )
                } else {
                    if (it[2].toInt() == 0) {
                        // A failed delete is dequeued as well, keeping later acks matched to their
                        // clocks.
                        pendingDelete.poll()
                        listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.DELETE)
                    }
                }

                //删除
                5 -> if (it[2].toInt() == 1) {
                    // Command 5 reports a deletion made on the watch itself; only the listener
                    // hears of it, and worldClocks is left unchanged.
                    val id = ConvertHelper.combineBytes(it[4], it[3])
                    listener?.onWorldClockOptSuccess(
                        IWorldClockOptListener.WorldClockOpt.DELETE_BY_DEVICE,
                        id
                    )
                } else {
                    if (it[2].toInt() == 0) {
                        listener?.onWorldClockOptFailed(IWorldClockOptListener.WorldClockOpt.DELETE_BY_DEVICE)
                    }
                }
            }
        }
    }

    /**
     * A Kotlin object is initialised on first access, so the shared manager is created on the
     * first getInstance call.
     */
    private object SingletonHolder {
        private val manager: WorldClockManager =
            WorldClockManager()

        fun getManager(): WorldClockManager {
            return manager
        }
    }

    private class PacketIndexComparator : Comparator<ByteArray> {
        /**
         * Orders frames by byte 3, the frame number, comparing the values as signed bytes.
         */
        override fun compare(o1: ByteArray, o2: ByteArray): Int {
            return compareValues(o1[3], o2[3])
        }
    }

    companion object{
        /**
         * Returns the same holder instance on every call.
         */
        fun getInstance(): WorldClockManager {
            return SingletonHolder.getManager()
        }
    }
}

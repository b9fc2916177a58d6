/*
 * Drives the UART to the MCU with four ListThread workers that share packet queues and an ACK
 * history. SerialReadThread reads raw bytes, frames and validates packets, and hands each one to
 * handlePacketfromMcu, which routes ACK packets to MonitorThread and all others to AppClient.
 * AppClient queues an ACK reply for packets that request one and passes every packet to the
 * AppCallback. Send2Mcu queues outgoing packets on SerialWriteThread, which writes them and keeps
 * those needing an ACK in mMapHistory by mask. MonitorThread removes those entries as ACKs arrive
 * and resends or drops the ones that time out. Nothing is written or delivered until Init starts
 * the threads.
 */
package com.eltenix.mcu;

import android.os.SystemClock;

import com.eltenix.common.ListThread;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.protocol.Packet;
import com.eltenix.protocol.Protocol;
import com.eltenix.serial.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class McuSerial {
    private String TAG = "McuSerial";
    public static final int TIME_OUT = 5000;
    private AppCallback callback = null;
    /**
     * Holds packets sent with needAck, keyed by their mask widened to long, until MonitorThread
     * sees a matching ACK or a timeout. The write thread adds entries while the monitor thread
     * removes and scans them, which is why a concurrent map is used.
     */
    private ConcurrentHashMap<Long, Object> mMapHistory =
            new ConcurrentHashMap<>();

    private SerialPort mSerial = null;
    private MonitorThread monitorThread = new MonitorThread();

    private String mSerialPort;
    private int mSerialBandrate;

    public interface AppCallback {
        public void Send2App(final byte byCmd,
                             final byte[] byCmdDatas,
                             final byte byDataLen, int iMask);
    }

    /**
     * @param tty      设备名字
     * @param baudrate 比特率
     */
    public McuSerial(String tty, int baudrate) {
        this.mSerialPort = tty;
        this.mSerialBandrate = baudrate;
        try {
            // For "/dev/ttyMT1" the tag is "ttyMT1"; a name without a slash is used whole, since
            // lastIndexOf returns -1.
            TAG = tty.substring(tty.lastIndexOf("/") + 1);
        } catch (Exception e) {
            TAG = tty;
            e.printStackTrace();
        }
    }

    public boolean Init(AppCallback cb) {
        LogUtils.LOGE(TAG, "Init:++");
        // If opening fails, mSerial stays null and the threads still start. The reader then polls
        // every 10 ms, the writer leaves packets queued, and Init still returns true.
        try {
            mSerial = new SerialPort(mSerialPort, mSerialBandrate);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set before the threads start, so the first packet from the MCU is forwarded too.
        callback = cb;
        appClient.start();
        mcuClient.start();
        mcuReader.start();
        monitorThread.start();
        LogUtils.LOGE(TAG, "Init:--:" + mSerial);
        return true;
    }

    public void DeInit() {
        // The workers are told to exit before the native port is closed.
        mcuClient.exit();
        appClient.exit();
        mcuReader.exit();
        monitorThread.exit();
        if (mSerial != null) {
            mSerial.nativeClose();
        }
    }


    public void Send2Mcu(final byte byCmd, final byte[] byCmdDatas, final int iDataLen, boolean needAck, int iMask) {
        if (LogDebug.IS_DEBUG_WRITE()) {
            McuDef.LogHex("Send2Mcu", byCmd, byCmdDatas, iDataLen);
        }
        Packet packet = Packet.obtain();
        packet.Initialize(byCmd, byCmdDatas, iDataLen);
        packet.setNeedAck(needAck ? (byte) 1 : (byte) 0);
        // A mask of 0 counts as none given, so the mask the Packet already carries is kept; that
        // mask is the key its ACK is matched on.
        if (iMask != 0) {
            packet.setMask(iMask);
        }
        mcuClient.Push(packet);
    }

    private void handlePacketfromMcu(Packet packet) {
        // Runs on the read thread. Splitting ACKs from data here means ACK handling never waits
        // behind app callbacks.
        if (packet.isAckPacket()) {
            if (LogDebug.IS_DEBUG_READ()) {
                LogUtils.LOGE(TAG, "RcvAck  " + XUtils.IntToHex(packet.getMask()));
            }
            monitorThread.Push(packet);
        } else {
            if (LogDebug.IS_DEBUG_READ()) {
                McuDef.LogHex("RcvPack ", packet.getCmd(), packet.getData(), (byte) packet.getDataLen());
            }
            appClient.Push(packet);

        }
    }

    class SerialWriteThread extends ListThread {
        public SerialWriteThread() {
            super("SerialWriteThread");
        }

        @Override
        public void run() {
            super.run();
            while (this.isRuning()) {
                try {
                    // Waits up to TIME_OUT ms for a push signal, then drains the whole queue
                    // before waiting again.
                    WaitForSignalObject(TIME_OUT);
                    if (this.size() != 0 && LogDebug.IS_DEBUG_READ()) {
                        LogUtils.LOGW("App2Mcu", "ListSize:"
                                + this.size());
                    }
                    Packet packet;

                    if (mSerial != null) {
                        packet = (Packet) this.Pop();
                        while (packet != null) {
                            byte[] array = packet.array();
                            long mask = packet.getMask();
                            if (packet.getNeedAck()) {
                                //need ack; kept before the write, so a quick ack finds it and a
                                // failed write is resent
                                mMapHistory.put(mask, packet);
                                mSerial.Write(array);
                            } else {
                                mSerial.Write(array);
                                // A packet without an ACK goes back to the pool right after the
                                // write. An ACK-needing packet is now owned by mMapHistory, and
                                // MonitorThread recycles it.
                                packet.recycle();
                            }
                            packet = (Packet) this.Pop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private SerialWriteThread mcuClient = new SerialWriteThread();

    class MonitorThread extends ListThread {
        public static final int MILLIS_TIME_SLICE = 50;
        /**
         * Start of the current timeout-scan period; scans run at most once per MILLIS_TIME_SLICE.
         */
        private long lTimestamp = SystemClock.uptimeMillis();
        ArrayList<Object> list = new ArrayList<>();

        public MonitorThread() {
            super("MonitorThread");
        }

        @Override
        public void run() {
            super.run();
            while (this.isRuning()) {
                try {
                    WaitForSignalObject(MILLIS_TIME_SLICE);
                    // Drains every ACK received since the last pass. Each ACK's mask removes and
                    // recycles the matching pending packet, and the ACK packet is recycled either
                    // way; an ACK with no pending entry only logs "failed".
                    LinkedList<Object> alist = removeAll();
                    for (Object object : alist) {
                        Packet packet = (Packet) object;
                        long mask = packet.getMask();
                        packet = (Packet) mMapHistory.remove(mask);
                        if (packet != null) {
                            packet.recycle();
                            if (LogDebug.IS_DEBUG_READ()) {
                                LogUtils.LOGE(TAG, "handle Ack: " + XUtils.IntToHex(((Packet) object).getMask())
                                        + " success!");
                            }
                        } else {
                            if (LogDebug.IS_DEBUG_READ()) {
                                LogUtils.LOGE(TAG, "handle Ack: " + XUtils.IntToHex(((Packet) object).getMask())
                                        + " failed!");
                            }
                        }
                        ((Packet) object).recycle();
                    }

                    // Timeout scan: with lTimestamp 1000 it is skipped at uptime 1049 and runs at
                    // 1050.
                    if ((SystemClock.uptimeMillis() - lTimestamp) >= MILLIS_TIME_SLICE) {
                        if (!mMapHistory.isEmpty() && LogDebug.IS_DEBUG_WRITE() && LogDebug.IS_DEBUG_READ()) {
                            LogUtils.LOGW(TAG, "History: " + mMapHistory.size());
                        }
                        list.clear();
                        try {
                            Iterator<Map.Entry<Long, Object>> iterator
                                    = mMapHistory.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Long, Object> entry = iterator.next();
                                Object val = entry.getValue();
                                if (val instanceof Packet) {
                                    // A timed-out entry always leaves the history. If needRepeat
                                    // allows another try, it is queued for resend, and the write
                                    // thread puts it back into the history when it rewrites it,
                                    // since it still needs an ACK; otherwise it is logged and
                                    // recycled.
                                    if (((Packet) val).isTimeOut()) {
                                        if (((Packet) val).needRepeat()) {
                                            if (LogDebug.IS_DEBUG_WRITE()) {
                                                LogUtils.LOGE(TAG, "resend: " + XUtils.IntToHex(((Packet) val).getMask()));
                                            }
                                            list.add(val);
                                        } else {
                                            LogUtils.LOGE(TAG, "Packet time out:" + XUtils.ByteArrToHex(((Packet) val).array()));
                                            ((Packet) val).recycle();
                                        }
                                        iterator.remove();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!list.isEmpty()) {
                            // MergetoFirst puts resends ahead of the packets already waiting, so a
                            // retry isn't held up by newer traffic.
                            mcuClient.MergetoFirst(list);//过期要立马执行
                        }
                        lTimestamp = SystemClock.uptimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SerialReadThread extends ListThread {
        /**
         * The buffer holds at most MAX_OFF bytes. Bytes from iStart up to iEnd - 1 have been
         * received but not framed yet, and iPacketLen is the number of bytes the next framing step
         * needs.
         */
        public static final int SIZE = 1024;
        public static final int MAX_OFF = SIZE - 1;
        int iStart = 0;
        int iEnd = 0;
        int iRead = 0;
        int iPacketLen = Protocol.getMinPacketLen();

        byte[] cacheBuffer = new byte[SIZE];
        /**
         * Scratch buffer holding one candidate frame, copied out so validation and
         * Packet.Initialize see it starting at index 0.
         */
        byte[] packet = new byte[512];

        public SerialReadThread() {
            super("SerialReadThread");
        }

        @Override
        public void run() {
            super.run();
            while (this.isRuning()) {
                try {
                    if (mSerial != null) {
                        // When the write position reaches the end, the unframed tail is moved to
                        // index 0 and the loop restarts before reading. For example, iStart 1000
                        // and iEnd 1023 move 23 bytes and leave iEnd at 23.
                        if (iEnd >= MAX_OFF) {
                            System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd - iStart);
                            iEnd -= iStart;
                            iStart = 0;
                            continue;
                        }
                        iRead = mSerial.Read(cacheBuffer, iEnd, MAX_OFF - iEnd);
                        if (LogDebug.IS_DEBUG_READ()) {
                            LogUtils.LOGE(TAG, "ReadSize:" + iRead);
                        }
                        if (iRead > 0) {
                            iEnd += iRead;
                            if (LogDebug.IS_DEBUG_READ()) {
                                LogUtils.LOGE(TAG, "Read:" + XUtils.ByteArrToHex(cacheBuffer, iStart, iEnd));
                            }
                            while ((iEnd - iStart) >= iPacketLen) {
                                // Resync rule: a position that lacks the head bytes, carries a
                                // length below the minimum or fails Protocol.isValidPacket is
                                // skipped one byte at a time. A corrupt frame therefore costs only
                                // the bytes before the next real head.
                                if (Packet.makeHead(cacheBuffer[iStart], cacheBuffer[iStart + 1]) == Packet.getHead()) {
                                    iPacketLen = Packet.getPacketLen(cacheBuffer, iStart);
                                    if (iPacketLen >= Packet.getMinPacketLen()) {
                                        // The header asks for more bytes than are buffered, so the
                                        // partial frame is moved to the front and framing waits
                                        // for the next read. For example, length 20 with 12 bytes
                                        // buffered from iStart 300 leaves iStart 0 and iEnd 12,
                                        // and the next read appends at index 12.
                                        if ((iEnd - iStart) < iPacketLen) {
                                            // lack some data
                                            System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd - iStart);
                                            iEnd -= iStart;
                                            iStart = 0;
                                            break;
                                        }
                                        System.arraycopy(cacheBuffer, iStart, packet, 0, iPacketLen);
                                        if (Protocol.isValidPacket(packet, iPacketLen)) {
                                            Packet tempPacket = Packet.obtain();
                                            tempPacket.Initialize(packet, iPacketLen);
                                            handlePacketfromMcu(tempPacket);
                                            // A valid frame is consumed whole, so the next search
                                            // starts right after it.
                                            iStart += iPacketLen;
                                        } else {
                                            iStart += 1;
                                        }
                                    } else {
                                        iStart += 1;
                                    }
                                } else {
                                    iStart += 1;
                                }
                                // The needed length drops back to the minimum after each step, so
                                // the loop condition again asks only for a minimal packet's worth
                                // of bytes.
                                iPacketLen = Protocol.getMinPacketLen();
                            }
                            iPacketLen = Protocol.getMinPacketLen();
                        }
                    } else {
                        sleep(10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private SerialReadThread mcuReader = new SerialReadThread();

    /**
     * Single zero byte used as the payload of every ACK that AppClient builds; it is only ever
     * read.
     */
    byte[] ackData = new byte[]{0};

    class AppClient extends ListThread {

        public AppClient() {
            super("AppClient");
        }

        @Override
        public void run() {
            super.run();
            while (this.isRuning()) {
                try {
                    WaitForSignalObject(TIME_OUT);
                    if (this.size() != 0 && LogDebug.IS_DEBUG_WRITE()) {
                        LogUtils.LOGW("Mcu2App", "ListSize:"
                                + this.size());
                    }

                    Packet packet;
                    packet = (Packet) this.Pop();
                    while (packet != null) {
                        if (packet.getNeedAck()) {
                            //need ack
                            Packet ackPacket = Packet.obtain();
                            ackPacket.Initialize(McuDef.CMD_ACK, ackData, ackData.length);
                            ackPacket.setMask(packet.getMask());
                            ackPacket.setNeedAck((byte) 0);
                            if (LogDebug.IS_DEBUG_WRITE()) {
                                LogUtils.LOGE(TAG, "ReplyAck: " + XUtils.IntToHex(ackPacket.getMask()));
                            }
                            mcuClient.AddFirst(ackPacket);
                        }
                        // The ACK is queued before this callback runs, so slow delivery to apps
                        // doesn't delay it.
                        if (callback != null) {
                            callback.Send2App(packet.getCmd(), packet.getData(), (byte) packet.getDataLen(), packet.getMask());
                        }
                        // The packet returns to the pool as soon as the callback returns.
                        packet.recycle();
                        packet = (Packet) this.Pop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private AppClient appClient = new AppClient();
}

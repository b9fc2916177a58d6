/*
 * Models one framed packet of header, mask, command, data, ack flag and checksum. A packet is
 * either built from a command id and data, or wrapped around a received byte frame. Instances come
 * from a shared pool through obtain, must be set up by one of the Initialize overloads, and go
 * back with recycle. When packBuffer is set, every accessor reads and writes the frame bytes in
 * place; otherwise the accessors use iMask and bufferCmdDatas, which array serializes into a new
 * frame. The write time, repeat counter and ack flag back the resend checks isTimeOut, needRepeat
 * and repeatFailed.
 */
package com.eltenix.protocol;

import android.os.SystemClock;
import android.util.Pools;

import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.mcu.McuDef;

public class Packet extends Protocol {

    /**
     * Holds at most 50 released packets. Releases beyond that are dropped, and releasing a packet
     * that is already in the pool throws IllegalStateException.
     */
    private static final Pools.SynchronizedPool<Packet> sPool = new Pools.SynchronizedPool<>(50);
    /**
     * An unacked packet is sent again once this time has passed since it was written.
     */
    private static final long ACK_TIME_OUT = 500;
    /**
     * Stamped only when array builds a frame from fields; isTimeOut measures elapsed time from
     * this value.
     */
    private long lWriteTime;
    /**
     * 报文特征码
     */
    private int iMask;

    /**
     * 数据域大小(不包括校验位)
     */
    private int miDataLen;

    /**
     * ACK变量（true:需回ACK，false:不需要回ACK）
     */
    private byte byNeedAck;

    /**
     * 报文重发的次数
     */
    private byte byRepeatTime;

    /**
     * Holds the command byte at index 0, followed by miDataLen data bytes; it is used only while
     * packBuffer is null.
     */
    private byte[] bufferCmdDatas;

    /**
     * Holds a complete received frame; when non-null it takes precedence in every accessor.
     */
    private byte[] packBuffer;

    private boolean isWholePacket() {
        return packBuffer != null;
    }

    private Packet() {
        construct();
    }

    /**
     * A pooled packet keeps its previous contents, so callers must call an Initialize overload
     * before using it.
     */
    static public Packet obtain() {
        Packet packet = sPool.acquire();
        if (packet != null) {
            if (LogDebug.IS_DEBUG_READ() && LogDebug.IS_DEBUG_WRITE())
                LogUtils.LOGI("Packet", "acquire packet! " + packet);
        } else {
            packet = new Packet();
            LogUtils.LOGW("Packet", "product packet! " + packet);
        }
        return packet;
    }

    /**
     * Fields are not cleared here; the next Initialize resets them through construct.
     */
    public void recycle() {
        sPool.release(this);
        if (LogDebug.IS_DEBUG_READ() && LogDebug.IS_DEBUG_WRITE())
            LogUtils.LOGI("Packet", "release packet! " + this);
    }

    public void Initialize(byte CmdId, byte CmdDatas[], int DataLen) {
        construct();
        // Adds one slot for the command byte, so DataLen 4 gives a 5-byte buffer with the data at
        // indices 1 to 4.
        int iLen = DataLen + 1;
        bufferCmdDatas = new byte[iLen];
        if (bufferCmdDatas == null) {
            LogUtils.LOGE("Packet", "Invalid data len:" + iLen);
            bufferCmdDatas = new byte[256];
        }

        setCmd(CmdId);
        setDataLen(DataLen);
        setData(CmdDatas);
    }

    /**
     * Prepares an empty buffer when only the data length is known; the command and data are filled
     * in later through setCmd and setData.
     */
    public void Initialize(byte datalen) {
        construct();
        // Masking treats the byte as unsigned, so (byte)0xC8 yields length 200 and a 201-byte
        // buffer rather than a negative size.
        int iLen = (datalen & 0xff) + 1;
        bufferCmdDatas = new byte[iLen];
        if (bufferCmdDatas == null) {
            LogUtils.LOGE("Packet", "Invalid data len:" + iLen);
            bufferCmdDatas = new byte[256];
        }
        setDataLen(datalen & 0xff);
    }

    /**
     * A frame holds 2 header bytes, a length byte, 4 mask bytes, the command, the data, the ack
     * byte and the checksum, so the data length is len minus 10. For example, a 12-byte frame has
     * 2 data bytes and its ack byte at index 10.
     */
    public void Initialize(byte[] array, int len) {
        construct();
        packBuffer = new byte[len];
        setDataLen(len - 10);
        System.arraycopy(array, 0, packBuffer, 0, len);
        byNeedAck = packBuffer[POS_ACK()];
    }

    /**
     * Resets every field to fresh-packet defaults: the mask is taken from the low 32 bits of the
     * elapsed-nanoseconds clock, and the repeat counter allows three resends.
     */
    private void construct() {
        iMask = (int) (SystemClock.elapsedRealtimeNanos());
        miDataLen = 0;
        byNeedAck = 0;
        byRepeatTime = 3;
        bufferCmdDatas = null;
        packBuffer = null;
    }

    /**
     * Decrements before comparing, so starting from 3 it returns true three times (leaving 2, then
     * 1, then 0) and false on the fourth call.
     */
    public boolean needRepeat() {
        return --byRepeatTime >= 0;
    }

    public boolean isTimeOut() {
        return SystemClock.uptimeMillis() - lWriteTime >= ACK_TIME_OUT;
    }

    /**
     * Becomes true once the counter reaches 0, which happens after the third needRepeat call from
     * the initial 3.
     */
    public boolean repeatFailed() {
        return byRepeatTime <= 0;
    }

    public int getMask() {
        if (isWholePacket())
            return XUtils.getInt(packBuffer, 3);
        return iMask;
    }

    public void setMask(int nmask) {
        if (isWholePacket()) {
            XUtils.putInt(packBuffer, 3, nmask);
        } else {
            this.iMask = nmask;
        }
    }

    public byte getCmd() {
        if (isWholePacket()) {
            // In a full frame the command sits at byte 7, right after the 4 mask bytes starting at
            // index 3.
            return packBuffer[7];
        }
        return bufferCmdDatas[0];
    }

    public void setCmd(byte byCmd) {
        if (isWholePacket()) {
            packBuffer[7] = byCmd;
        } else {
            bufferCmdDatas[0] = byCmd;
        }
    }

    /**
     * Returns a copy, so changes to the result do not reach the packet. The data starts at index 8
     * in a frame and at index 1 in the field buffer.
     */
    public byte[] getData() {
        byte[] ret = new byte[getDataLen()];
        if (isWholePacket()) {
            System.arraycopy(packBuffer, 8, ret, 0, getDataLen());
        } else {
            System.arraycopy(bufferCmdDatas, 1, ret, 0, getDataLen());
        }
        return ret;
    }

    /**
     * Copies exactly getDataLen bytes, so setDataLen must come first, and byData must be at least
     * that long or arraycopy throws.
     */
    public void setData(byte[] byData) {
        if (isWholePacket()) {
            System.arraycopy(byData, 0, packBuffer, 8, getDataLen());
        } else {
            System.arraycopy(byData, 0, bufferCmdDatas, 1, getDataLen());
        }
    }

    public int getDataLen() {
        return miDataLen;
    }

    public void setDataLen(int iDataLen) {
        this.miDataLen = iDataLen;
    }

    public boolean getNeedAck() {
        return byNeedAck != 0x00;
    }

    public void setNeedAck(byte isneed) {
        byNeedAck = isneed;
    }

    public boolean isAckPacket() {
        return getCmd() == McuDef.CMD_ACK;
    }

    /**
     * The ack byte follows the data directly: with 2 data bytes it is at index 10 and the checksum
     * is at index 11.
     */
    private int POS_ACK() {
        return miDataLen + 8;
    }

    private int POS_CHECKSUM() {
        return POS_ACK() + 1;
    }

    /**
     * A wrapped frame is patched in place with the current ack flag and a fresh checksum, and the
     * buffer itself is returned. Otherwise a new frame is built on each call.
     */
    public byte[] array() {
        if (isWholePacket()) {
            packBuffer[POS_ACK()] = byNeedAck;
            packBuffer[POS_CHECKSUM()] = calCheckSum(packBuffer, POS_CHECKSUM() + 1);
            return packBuffer;
        }

        int len = POS_CHECKSUM() + 1;
        byte[] array = new byte[len];
        // Records the send time that isTimeOut compares against when deciding on a resend.
        lWriteTime = SystemClock.uptimeMillis();

        array[0] = (byte) 0xee;
        array[1] = (byte) 0xfa;
        // Stores the frame length minus 4, truncated to one byte; for example, a 12-byte frame
        // stores 8.
        array[2] = (byte) (0xff & (len - 4));

        XUtils.putInt(array, 3, iMask);

        // Copies the command byte and miDataLen data bytes into the frame from index 7 onward.
        System.arraycopy(bufferCmdDatas, 0, array, 7, miDataLen + 1);
        array[POS_ACK()] = byNeedAck;
        // The checksum is computed last, after the ack byte is placed, and is passed the full
        // frame length.
        array[POS_CHECKSUM()] = calCheckSum(array, POS_CHECKSUM() + 1);

        return array;
    }
}

/*
 * Command codes of the MCU protocol, plus two helpers: one logs a packet as hex, and one packs a
 * packet's fields into a Bundle under fixed keys.
 */
package com.eltenix.mcu;

import android.os.Bundle;

import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;

public class McuDef {
    public static final byte CMD_KEY = 0x00;
    public static final byte CMD_POWER = 0x02;
    public static final byte CMD_STANDBY = 0x03;
    public static final byte CMD_SURGE = 0x04;
    public static final byte CMD_ARM_READY = 0x05;
    public static final byte CMD_SHUTDOWN = 0x06;
    public static final byte CMD_TIME = 0x07;
    public static final byte CMD_ARM_RESET = 0x08;
    public static final byte CMD_BRAKE = 0x09;
    public static final byte CMD_BACKCAR = 0x0A;
    public static final byte CMD_LAMP = 0x0B;
    public static final byte CMD_MUTE = 0x0C;
    public static final byte CMD_ARM_REBOOT = 0x0D;
    public static final byte CMD_VERSION = 0x1F;
    public static final byte CMD_HEARTBEAT = 0x20;
    public static final byte CMD_DISPLAY = 0x2F;
    /**
     * 0xC0 is above the byte range, so the cast stores it as -64; compare it against bytes, not
     * against the int 0xC0.
     */
    public static final byte CMD_ACK = (byte) 0xC0;

    public static void LogHex(String tag, byte cmd, byte[] data, int len) {
        // Logs at error level, and prints at most data.length bytes even when len is larger.
        LogUtils.LOGE(tag, "cmd:" + XUtils.Byte2Hex(cmd) + " len:" + len + " data:"
                + (data == null ? "null" : XUtils.ByteArrToHex(data, 0, Math.min(len, data.length))));
    }

    public static Bundle newPacketBundle(byte cmd, byte[] data, int len, boolean needAck, int mask) {
        // Readers must use the same five bundle_key_* keys to take the packet back out.
        Bundle bundle = new Bundle();
        bundle.putByte("bundle_key_cmd", cmd);
        bundle.putByteArray("bundle_key_arr", data);
        bundle.putInt("bundle_key_len", len);
        bundle.putBoolean("bundle_key_ack", needAck);
        bundle.putInt("bundle_key_mask", mask);
        return bundle;
    }
}

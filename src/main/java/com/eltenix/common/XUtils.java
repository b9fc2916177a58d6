/*
 * Byte, hex and big-endian int helpers used for packet logging and encoding.
 */
package com.eltenix.common;

public class XUtils {

    public static int Byte2Int(byte by) {
        // Reads the byte unsigned: (byte) 0xFF gives 255, not -1.
        return by & 0xff;
    }

    public static String Byte2Hex(byte by) {
        return String.format("%02X", by & 0xff);
    }

    public static String IntToHex(int i) {
        return String.format("%08X", i);
    }

    public static String ByteArrToHex(byte[] arr) {
        return arr == null ? "null" : ByteArrToHex(arr, 0, arr.length);
    }

    /**
     * end is exclusive and bytes are joined by spaces, so {0x0A, (byte) 0xFF} gives "0A FF".
     */
    public static String ByteArrToHex(byte[] arr, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            sb.append(Byte2Hex(arr[i])).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * 4 bytes, big-endian
     */
    public static int getInt(byte[] arr, int off) {
        return ((arr[off] & 0xff) << 24) | ((arr[off + 1] & 0xff) << 16)
                | ((arr[off + 2] & 0xff) << 8) | (arr[off + 3] & 0xff);
    }

    /**
     * Inverse of getInt: 0x01020304 is stored as 01 02 03 04 from off onward.
     */
    public static void putInt(byte[] arr, int off, int v) {
        arr[off] = (byte) (v >>> 24);
        arr[off + 1] = (byte) (v >>> 16);
        arr[off + 2] = (byte) (v >>> 8);
        arr[off + 3] = (byte) v;
    }
}

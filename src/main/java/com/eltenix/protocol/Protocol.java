/*
 * Checks and measures frames of the MCU link. The length byte gives a frame's full size before the
 * rest of it is read. A frame is valid only when its size, its two head bytes and its recomputed
 * checksum all match.
 */
package com.eltenix.protocol;

/**
 * Frame: 0xee 0xfa, length byte (frame length - 4), mask (4 bytes) at 3, command at 7, data from 8,
 * ack flag, checksum. The checksum is the low byte of the sum of bytes 2 .. length - 2.
 */
public class Protocol {
    private static final int HEAD = 0xeefa;
    private static final int MIN_PACKET_LEN = 10;

    public static int getHead() {
        return HEAD;
    }

    public static int makeHead(byte high, byte low) {
        // Each byte is masked with 0xff first, because a byte such as 0xee would otherwise
        // sign-extend to a negative int and the compare with HEAD would fail.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    public static int getPacketLen(byte[] buf, int off) {
        // The stored byte leaves out four bytes, so a length byte of 6 means a 10-byte frame, the
        // smallest one accepted.
        return (buf[off + 2] & 0xff) + 4;
    }

    public static int getMinPacketLen() {
        return MIN_PACKET_LEN;
    }

    public static boolean isValidPacket(byte[] buf, int len) {
        // The length test comes first, so the reads of bytes 0, 1, 2 and len - 1 stay within the
        // first len bytes.
        return len >= MIN_PACKET_LEN
                && makeHead(buf[0], buf[1]) == HEAD
                && getPacketLen(buf, 0) == len
                && calCheckSum(buf, len) == buf[len - 1];
    }

    /**
     * @param len length of the whole frame; its last byte, the checksum, is left out
     */
    public static byte calCheckSum(byte[] buf, int len) {
        int sum = 0;
        for (int i = 2; i < len - 1; i++) {
            sum += buf[i] & 0xff;
        }
        // Only the low eight bits of the sum are kept, so a sum of 0x1f3 gives the checksum 0xf3.
        return (byte) (sum & 0xff);
    }
}

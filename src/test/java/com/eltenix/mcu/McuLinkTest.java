/*
 * Tests the serial link to the MCU against a McuPeer. McuSerial must resync past garbage, skip bad
 * checksums, join split frames, split joined ones, and resend an unacked frame until its ack
 * comes. McuManager must deliver a command to the listeners registered for it and stop after
 * DeInit. McuParse must turn key, time and version packets into listener calls. Delivered packets
 * are recorded as text in got for the assertions.
 */
package com.eltenix.mcu;

import android.os.Looper;

import com.eltenix.McuPeer;
import com.eltenix.common.SystemProperty;
import com.eltenix.common.XUtils;
import com.eltenix.key.KeyDef;
import com.eltenix.protocol.McuParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.eltenix.McuPeer.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The framing, ack and resend rules of the serial link, on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class McuLinkTest {
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private McuSerial open(McuPeer mcu) {
        McuSerial serial = new McuSerial(mcu.armPath, 115200);
        // Each packet is recorded as the command in hex, a colon, and the first len bytes of data
        // in hex; len is masked to 0-255.
        serial.Init((cmd, data, len, mask) -> got.add(XUtils.Byte2Hex(cmd) + ":" + XUtils.ByteArrToHex(data, 0, len & 0xff)));
        return serial;
    }

    @Test
    public void framesAreCheckedResyncedAndJoined() throws Exception {
        try (McuPeer mcu = new McuPeer()) {
            McuSerial serial = open(mcu);
            // garbage, with a head of a too short length, before a frame that asks for an ack
            mcu.write(new byte[]{0x01, (byte) 0xEE, 0x13, (byte) 0xEE, (byte) 0xFA, 0x02});
            mcu.write(frame(0x0B, 0x11223344, true, 1));
            assertEquals("0B:01", got.poll(5, TimeUnit.SECONDS));
            // The ack echoes the mask 0x11223344 with data [0] and ack flag 0, compared byte for
            // byte.
            assertArrayEquals(frame(0xC0, 0x11223344, false, 0), mcu.expect(0xC0));
            // a bad checksum is skipped
            byte[] bad = frame(0x09, 2, false, 1);
            // Adding one to the checksum makes the frame invalid, so the next packet delivered is
            // 0x0A.
            bad[bad.length - 1]++;
            mcu.write(bad);
            mcu.write(frame(0x0A, 3, false, 1));
            assertEquals("0A:01", got.poll(5, TimeUnit.SECONDS));
            // a frame split over two writes, then two frames in one
            byte[] time = frame(0x07, 4, false, 24, 3, 15, 10, 20, 30);
            mcu.write(java.util.Arrays.copyOf(time, 5));
            Thread.sleep(200);
            mcu.write(java.util.Arrays.copyOfRange(time, 5, time.length));
            assertEquals("07:18 03 0F 0A 14 1E", got.poll(5, TimeUnit.SECONDS));
            // Two 10-byte frames with no data in one write must come out as two packets, in order,
            // with no third within 300 ms.
            byte[] two = new byte[20];
            System.arraycopy(frame(0x0C, 5, false), 0, two, 0, 10);
            System.arraycopy(frame(0x05, 6, false), 0, two, 10, 10);
            mcu.write(two);
            assertEquals("0C:", got.poll(5, TimeUnit.SECONDS));
            assertEquals("05:", got.poll(5, TimeUnit.SECONDS));
            assertNull(got.poll(300, TimeUnit.MILLISECONDS));
            serial.DeInit();
        }
    }

    @Test
    public void unackedPacketIsResentAckedOneIsNot() throws Exception {
        try (McuPeer mcu = new McuPeer()) {
            // With autoAck off the peer never acks, so the link has to resend.
            mcu.autoAck = false;
            McuSerial serial = open(mcu);
            // Command 0x0C, one data byte, ack asked for, mask 0x1234.
            serial.Send2Mcu((byte) 0x0C, new byte[]{1}, 1, true, 0x1234);
            byte[] first = mcu.expect(0x0C);
            assertArrayEquals(frame(0x0C, 0x1234, true, 1), first);
            // Nothing is resent within 300 ms of real time while the main looper's clock stands
            // still. Advancing it 600 ms brings the same bytes again, mask included.
            assertNull(mcu.next(0x0C, 300));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertArrayEquals(first, mcu.expect(0x0C));

            mcu.write(frame(0xC0, 0x1234, false, 0));
            // The sleep gives the link time to read the ack before the clock moves; after that,
            // nothing is resent.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertNull(mcu.next(0x0C, 500));
            serial.DeInit();
        }
    }

    private IMcuCallback listener(String name, Runnable then) {
        return new IMcuCallback.Stub() {
            @Override
            public boolean OnMcuData(byte cmd, byte[] data, int len, int mask) {
                got.add(name + ":" + XUtils.Byte2Hex(cmd));
                then.run();
                return true;
            }
        };
    }

    @Test
    public void managerServesEachRegisteredCommandUntilDeInit() throws Exception {
        try (McuPeer mcu = new McuPeer()) {
            SystemProperty.set("persist.eltenix.uartport", mcu.armPath);
            McuManager manager = new McuManager();
            manager.Init(RuntimeEnvironment.getApplication());
            // C is built first so that A's action can register it while a packet is being
            // delivered.
            IMcuCallback c = listener("C", () -> { });
            manager.Register("B", new byte[]{0x0B}, listener("B", () -> { }).asBinder());
            // A, registered for two commands in one call, registers C while the packet is delivered
            assertTrue(manager.Register("A", new byte[]{0x0D, 0x0B},
                    listener("A", () -> manager.Register("C", new byte[]{0x0B}, c.asBinder())).asBinder()));
            mcu.send(0x0B, 1);
            // A's entry must come before B's, although B registered first; only these two are
            // taken from got.
            assertEquals("A:0B", got.poll(5, TimeUnit.SECONDS));
            assertEquals("B:0B", got.poll(5, TimeUnit.SECONDS));
            // The peer's 0x0B asked for an ack, and the service side sends it.
            mcu.expect(0xC0);
            // the one Init's DeInit closes the port, so nothing more is acked
            manager.DeInit(RuntimeEnvironment.getApplication());
            mcu.send(0x0B, 2);
            // After DeInit, a second 0x0B stays unacked for a full second.
            assertNull(mcu.next(0xC0, 1000));
        }
    }

    @Test
    public void parseMapsCommandsToListeners() {
        List<String> calls = new ArrayList<>();
        McuParse parse = new McuParse();
        parse.setKeyListener((key, action) -> calls.add(key + " " + action));
        parse.setSystemTimeListener(new McuParse.SystemTimeListener() {
            @Override
            public void updateSystemDate(int year, int mon, int day) {
                calls.add(year + "-" + mon + "-" + day);
            }

            @Override
            public void updateSystemTime(int hour, int min, int sec) {
                calls.add(hour + ":" + min + ":" + sec);
            }
        });
        parse.setMcuVersionListener(version -> calls.add(version));
        // Key data [5, 2] becomes KEY_MODE with KEY_ACTION_DOWN_DURATION.
        parse.parse(McuDef.CMD_KEY, new byte[]{5, 2}, 2);
        // Year byte 24 becomes 2024 and month 12 arrives as 11, one less, while day and time pass
        // unchanged.
        parse.parse(McuDef.CMD_TIME, new byte[]{24, 12, 31, 23, 59, 58}, 6);
        parse.parse(McuDef.CMD_VERSION, "V1.2".getBytes(), 4);
        // A heartbeat adds no call, so the list holds just the four entries.
        parse.parse(McuDef.CMD_HEARTBEAT, new byte[]{2}, 1);
        assertEquals(List.of(KeyDef.KeyType.KEY_MODE + " " + KeyDef.KeyAction.KEY_ACTION_DOWN_DURATION,
                "2024-11-31", "23:59:58", "V1.2"), calls);
    }
}

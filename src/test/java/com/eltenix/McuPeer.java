/*
 * The constructor waits for socat's two links, keeps the mcu end and starts a daemon reader on it.
 * The reader cuts what the service writes into frames, queues every valid one and, while autoAck
 * is set, answers each one that asks for an ack. Tests put frames on the wire with send or write
 * and take them from the shared queue through next, expect and tick, which pass over other
 * commands. close stops socat and removes the links.
 */
package com.eltenix;

import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: plays the MCU on one end of a socat pty pair; the service opens the other end,
 * armPath. Frames are built and checked here on their own, not with the project's Protocol.
 */
public class McuPeer implements Closeable {
    public final String armPath;
    /**
     * Volatile because tests change it on their own thread while the reader thread checks it for
     * each frame.
     */
    public volatile boolean autoAck = true;
    private final Process socat;
    private final File dir;
    private final FileOutputStream out;
    /**
     * Only the reader thread fills it. next removes frames, including the ones it passes over, so
     * those are gone for later calls.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * The mask for the next frame that send writes. It goes up by one after each, so every sent
     * frame carries a new one.
     */
    private int mask = 0x70000001;

    public McuPeer() throws Exception {
        dir = Files.createTempDirectory("mcu").toFile();
        File mcu = new File(dir, "mcu");
        File arm = new File(dir, "arm");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mcu, "pty,raw,echo=0,link=" + arm).start();
        // Tries at most 100 times 50 ms, about 5 s; the streams below are opened after that even
        // if the links never appeared.
        for (int i = 0; i < 100 && !(mcu.exists() && arm.exists()); i++) {
            Thread.sleep(50);
        }
        armPath = arm.getPath();
        out = new FileOutputStream(mcu);
        InputStream in = new FileInputStream(mcu);
        // A daemon thread, so a peer that is never closed does not keep the JVM alive.
        Thread reader = new Thread(() -> read(in), "McuPeer");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The checksum is the low byte of the sum of the bytes from the length byte through the ack
     * flag. For example, frame(0xC0, 0x11223344, false, 0) gives EE FA 07 11 22 33 44 C0 00 00 and
     * checksum 0x71, the low byte of 0x171. Data values above 255 keep only their low byte.
     */
    public static byte[] frame(int cmd, int mask, boolean ack, int... data) {
        byte[] f = new byte[data.length + 10];
        f[0] = (byte) 0xEE;
        f[1] = (byte) 0xFA;
        f[2] = (byte) (f.length - 4);
        f[3] = (byte) (mask >>> 24);
        f[4] = (byte) (mask >>> 16);
        f[5] = (byte) (mask >>> 8);
        f[6] = (byte) mask;
        f[7] = (byte) cmd;
        for (int i = 0; i < data.length; i++) {
            f[8 + i] = (byte) data[i];
        }
        f[f.length - 2] = (byte) (ack ? 1 : 0);
        int sum = 0;
        for (int i = 2; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /**
     * Returns bytes 8 up to the ack flag as 0-255 values; the frame must be at least 10 bytes
     * long.
     */
    public static int[] data(byte[] frame) {
        int[] d = new int[frame.length - 10];
        for (int i = 0; i < d.length; i++) {
            d[i] = frame[8 + i] & 0xFF;
        }
        return d;
    }

    /**
     * Synchronized because the reader thread writes acks on the same stream the test thread writes
     * on.
     */
    public synchronized void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    public void send(int cmd, int... data) throws IOException {
        write(frame(cmd, mask++, true, data));
    }

    /**
     * The next frame of that command (others are passed over) within ms, or null.
     */
    public byte[] next(int cmd, long ms) throws InterruptedException {
        // Uses one deadline rather than a timeout per poll, so frames of other commands don't
        // stretch the wait. Once the deadline passes, the time left is negative and poll returns
        // at once.
        long end = System.currentTimeMillis() + ms;
        byte[] f;
        while ((f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if ((f[7] & 0xFF) == cmd) {
                return f;
            }
        }
        return null;
    }

    public byte[] expect(int cmd) throws InterruptedException {
        byte[] f = next(cmd, 5000);
        if (f == null) {
            fail("no frame of command " + Integer.toHexString(cmd));
        }
        return f;
    }

    /**
     * Moves the clock on a second at a time until a frame of that command comes, at most 10 s.
     */
    public byte[] tick(int cmd) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Moving the main looper's clock one second runs what the service scheduled for then.
            // After that, up to 500 ms of real time is allowed for a frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            byte[] f = next(cmd, 500);
            if (f != null) {
                return f;
            }
        }
        fail("no frame of command " + Integer.toHexString(cmd) + " in 10 s");
        // Never reached, because fail throws an AssertionError; the return only satisfies the
        // compiler.
        return null;
    }

    public void expect(int cmd, int... data) throws InterruptedException {
        // Only the data is compared, not the mask or the ack flag.
        int[] got = data(expect(cmd));
        if (!Arrays.equals(data, got)) {
            fail("command " + Integer.toHexString(cmd) + " data " + Arrays.toString(got) + ", wanted " + Arrays.toString(data));
        }
    }

    private void read(InputStream in) {
        byte[] buf = new byte[4096];
        int len = 0;
        try {
            int n;
            // Each read appends after the len bytes kept from earlier reads, so a frame split over
            // two reads is joined.
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                int start = 0;
                // 10 bytes is the smallest frame, one with no data. The size is the length byte
                // plus the 4 bytes it leaves out.
                while (len - start >= 10) {
                    int size = (buf[start + 2] & 0xFF) + 4;
                    if ((buf[start] & 0xFF) != 0xEE || (buf[start + 1] & 0xFF) != 0xFA) {
                        start++;
                        continue;
                    }
                    // The frame is not complete yet: keep its bytes and wait for the next read.
                    if (len - start < size) {
                        break;
                    }
                    byte[] f = Arrays.copyOfRange(buf, start, start + size);
                    int fmask = ((f[3] & 0xFF) << 24) | ((f[4] & 0xFF) << 16) | ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
                    // Rebuilding the frame from its own fields and comparing every byte rejects a
                    // wrong checksum or an ack flag other than 0 or 1. In that case the search
                    // moves on by one byte.
                    if (!Arrays.equals(f, frame(f[7], fmask, f[size - 2] != 0, data(f)))) {
                        start++;
                        continue;
                    }
                    start += size;
                    frames.add(f);
                    // Acks are never answered with acks. The reply reuses the frame's mask with
                    // data [0] and ack flag 0.
                    if (autoAck && f[size - 2] != 0 && (f[7] & 0xFF) != 0xC0) {
                        write(frame(0xC0, fmask, false, 0));
                    }
                }
                // Moves the unused tail to the front so the next read has room.
                System.arraycopy(buf, start, buf, 0, len - start);
                len -= start;
            }
        } catch (IOException e) {
            // the pty is gone
        }
    }

    @Override
    public void close() {
        socat.destroy();
        // The links go first, since File.delete leaves a directory that is not empty in place.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }
}

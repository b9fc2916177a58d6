/*
 * Stand-in for the head unit's MCU (the car's microcontroller). The real MCU
 * is a device that can't be had here, so this small program plays its part
 * over one end of a socat pty pair; the service opens the other end:
 *
 *   socat -d -d pty,raw,echo=0,link=/tmp/a pty,raw,echo=0,link=/tmp/b
 *   java stubs/mcu/McuStandIn.java /tmp/a
 *
 * Frame: 0xEE 0xFA, len (= frame length - 4), 4-byte big-endian mask,
 * command, data..., ack flag, checksum (sum of bytes from len to ack flag).
 *
 * It acks every frame that asks for an ack (command 0xC0, data [0x00]),
 * answers arm ready (0x05) with the 0x05 feedback and a version request
 * (0x1F) with a 0x1F frame carrying the version string. Every frame received
 * or sent is printed on stdout.
 *
 * Commands read from stdin, one per line:
 *   key CODE ACTION     cmd 0x00, data [CODE, ACTION]
 *   power 1|0           cmd 0x02
 *   surge 1|0           cmd 0x04
 *   brake 1|0           cmd 0x09
 *   backcar 1|0         cmd 0x0A
 *   lamp 1|0            cmd 0x0B
 *   mute 1|0            cmd 0x0C
 *   time Y M D h m s    cmd 0x07, data [Y-2000, M, D, h, m, s] (M is 1-12)
 * At end of stdin the program keeps running and keeps answering the service.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class McuStandIn {
    static final int CMD_ACK = 0xC0;
    static final int CMD_ARM_READY = 0x05;
    static final int CMD_VERSION = 0x1F;
    static final String VERSION = "MCU-STANDIN-1.0";
    static final Map<String, Integer> SWITCHES = Map.of(
            "power", 0x02, "surge", 0x04, "brake", 0x09,
            "backcar", 0x0A, "lamp", 0x0B, "mute", 0x0C);
    static final String USAGE = "usage: key CODE ACTION | power|surge|brake|backcar|lamp|mute 1|0"
            + " | time Y M D h m s";

    private static OutputStream out;
    private static int nextMask = 0x4D430001;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java McuStandIn.java PTY_PATH");
            System.exit(2);
        }
        String path = args[0];
        InputStream in = new FileInputStream(path);
        out = new FileOutputStream(path);
        System.out.println("MCU stand-in on " + path);
        System.out.flush();

        new Thread(() -> readLoop(in), "mcu-reader").start(); // non-daemon: keeps us alive

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                handleCommand(line.split("\\s+"));
            }
        }
        // EOF on stdin: the reader thread keeps the process alive.
    }

    static void handleCommand(String[] w) {
        try {
            if (w[0].equals("key") && w.length == 3) {
                send(0x00, new byte[] {num(w[1]), num(w[2])});
            } else if (SWITCHES.containsKey(w[0]) && w.length == 2) {
                send(SWITCHES.get(w[0]), new byte[] {num(w[1])});
            } else if (w[0].equals("time") && w.length == 7) {
                byte[] d = new byte[6];
                d[0] = (byte) (Integer.parseInt(w[1]) - 2000);
                for (int i = 1; i < 6; i++) {
                    d[i] = num(w[i + 1]);
                }
                send(0x07, d);
            } else {
                System.out.println(USAGE);
                System.out.flush();
            }
        } catch (NumberFormatException e) {
            System.out.println(USAGE);
            System.out.flush();
        }
    }

    static byte num(String s) {
        return (byte) Integer.decode(s).intValue();
    }

    static void readLoop(InputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        try {
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
                byte[] rest = parse(buf.toByteArray());
                buf.reset();
                buf.write(rest, 0, rest.length);
            }
            System.out.println("MCU: pty closed");
        } catch (IOException e) {
            System.out.println("MCU: read error: " + e.getMessage());
        }
    }

    /** Handles every complete frame in b and returns the bytes still unused. */
    static byte[] parse(byte[] b) {
        int pos = 0;
        while (pos + 3 <= b.length) {
            if ((b[pos] & 0xFF) != 0xEE || (b[pos + 1] & 0xFF) != 0xFA || (b[pos + 2] & 0xFF) < 6) {
                pos++;
                continue;
            }
            int frameLen = (b[pos + 2] & 0xFF) + 4;
            if (pos + frameLen > b.length) {
                break; // incomplete: wait for more bytes
            }
            int sum = 0;
            for (int i = pos + 2; i < pos + frameLen - 1; i++) {
                sum += b[i] & 0xFF;
            }
            if ((sum & 0xFF) != (b[pos + frameLen - 1] & 0xFF)) {
                pos++;
                continue;
            }
            int mask = ((b[pos + 3] & 0xFF) << 24) | ((b[pos + 4] & 0xFF) << 16)
                    | ((b[pos + 5] & 0xFF) << 8) | (b[pos + 6] & 0xFF);
            int cmd = b[pos + 7] & 0xFF;
            byte[] data = new byte[frameLen - 10];
            System.arraycopy(b, pos + 8, data, 0, data.length);
            int ack = b[pos + frameLen - 2] & 0xFF;
            handleFrame(mask, cmd, data, ack);
            pos += frameLen;
        }
        byte[] rest = new byte[b.length - pos];
        System.arraycopy(b, pos, rest, 0, rest.length);
        return rest;
    }

    static void handleFrame(int mask, int cmd, byte[] data, int ack) {
        log("<-", mask, cmd, data, ack);
        if (ack != 0 && cmd != CMD_ACK) {
            write(mask, CMD_ACK, new byte[] {0x00}, 0);
        }
        if (cmd == CMD_ARM_READY) {
            send(CMD_ARM_READY, new byte[0]);
        } else if (cmd == CMD_VERSION) {
            send(CMD_VERSION, VERSION.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Sends a frame with a fresh mask and ack flag 1. */
    static synchronized void send(int cmd, byte[] data) {
        write(nextMask++, cmd, data, 1);
    }

    static synchronized void write(int mask, int cmd, byte[] data, int ack) {
        int frameLen = data.length + 10;
        byte[] f = new byte[frameLen];
        f[0] = (byte) 0xEE;
        f[1] = (byte) 0xFA;
        f[2] = (byte) (frameLen - 4);
        f[3] = (byte) (mask >>> 24);
        f[4] = (byte) (mask >>> 16);
        f[5] = (byte) (mask >>> 8);
        f[6] = (byte) mask;
        f[7] = (byte) cmd;
        System.arraycopy(data, 0, f, 8, data.length);
        f[frameLen - 2] = (byte) ack;
        int sum = 0;
        for (int i = 2; i < frameLen - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[frameLen - 1] = (byte) sum;
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            System.out.println("MCU: write error: " + e.getMessage());
        }
        log("->", mask, cmd, data, ack);
    }

    static synchronized void log(String dir, int mask, int cmd, byte[] data, int ack) {
        StringBuilder hex = new StringBuilder();
        for (byte d : data) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("0x%02X", d & 0xFF));
        }
        System.out.printf("MCU %s cmd 0x%02X data [%s] mask 0x%08X ack %d%n", dir, cmd, hex, mask, ack);
        System.out.flush();
    }
}

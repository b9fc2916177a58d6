/*
 * Each command method builds its payload bytes and passes them, with their count, to
 * McuClient.Send2Mcu, returning its result. Flags become 0 or 1 and durations become two bytes.
 */
package com.eltenix.mcu;

import java.util.Calendar;

/**
 * The service's commands to the MCU, each one packet.
 */
public class McuSender {
    private McuClient mcuClient;

    public enum HeartBeat {
        HB_STOP(0),
        HB_START(1),
        HB_ALIVE(2),
        ;

        public int nativeInt;

        HeartBeat(int what) {
            this.nativeInt = what;
        }
    }

    public McuSender(McuClient client) {
        mcuClient = client;
    }

    private boolean send(byte cmd, byte... data) {
        // With no data arguments the varargs array is empty, so the length sent is 0.
        return mcuClient.Send2Mcu(cmd, data, (byte) data.length);
    }

    private boolean sendSeconds(byte cmd, int s) {
        // High byte first: 300 s is sent as 0x01, 0x2C, and only the low 16 bits are kept.
        return send(cmd, (byte) (s >> 8), (byte) s);
    }

    private static byte bool(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    public boolean CmdArmReady() {
        return send(McuDef.CMD_ARM_READY);
    }

    public boolean CmdMcuVersion() {
        return send(McuDef.CMD_VERSION);
    }

    public boolean CmdMute(boolean bMute) {
        return send(McuDef.CMD_MUTE, bool(bMute));
    }

    public boolean CmdLightDisplay(boolean bDisplay) {
        return send(McuDef.CMD_DISPLAY, bool(bDisplay));
    }

    public boolean CmdHeartbeat(HeartBeat heartBeat) {
        // The heartbeat state goes out as its nativeInt, 0 to 2, in one byte.
        return send(McuDef.CMD_HEARTBEAT, (byte) heartBeat.nativeInt);
    }

    public boolean CmdSystemTime() {
        Calendar c = Calendar.getInstance();
        // Year as an offset from 2000 and month moved from Calendar's 0-11 to 1-12, the same
        // layout McuParse decodes for CMD_TIME.
        return send(McuDef.CMD_TIME, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
    }

    public boolean CmdStandby(int s) {
        return sendSeconds(McuDef.CMD_STANDBY, s);
    }

    public boolean CmdShutDown(int s) {
        return sendSeconds(McuDef.CMD_SHUTDOWN, s);
    }

    public boolean CmdArmReSet(int s) {
        return sendSeconds(McuDef.CMD_ARM_RESET, s);
    }

    public boolean CmdArmReboot(int s) {
        return sendSeconds(McuDef.CMD_ARM_REBOOT, s);
    }
}

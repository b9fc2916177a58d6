/*
 * parse switches on the command byte, decodes that command's payload and calls the one listener
 * stored for it; with no listener set, the packet is dropped. Numeric payload bytes are read
 * unsigned, and any nonzero first byte counts as true for on/off commands. Commands with no case,
 * such as CMD_HEARTBEAT or CMD_ACK, are only logged as hex. Each setter replaces the previous
 * listener, so there is at most one per kind, and passing null turns that kind off.
 */
package com.eltenix.protocol;

import com.eltenix.key.KeyDef;
import com.eltenix.mcu.McuDef;

import java.nio.charset.StandardCharsets;

/**
 * Turns each registered MCU command into a call on the listener set for it.
 */
public class McuParse {
    private static final String TAG = "McuParse";
    private KeyListener keyListener;
    private PowerListener powerListener;
    private SystemTimeListener systemTimeListener;
    private BrakeListener brakeListener;
    private BackCarListener backCarListener;
    private LampListener lampListener;
    private McuVersionListener mcuVersionListener;
    private MuteListener muteListener;

    public void parse(byte cmd, byte[] data, int len) {
        switch (cmd) {
            case McuDef.CMD_KEY:
                if (keyListener != null) {
                    // data[0] is the KeyType position and data[1] the KeyAction position; a byte
                    // above 39 or above 2 makes nativeToType throw out of parse.
                    keyListener.onKeyClick(KeyDef.KeyType.nativeToType(data[0] & 0xff),
                            KeyDef.KeyAction.nativeToType(data[1] & 0xff));
                }
                break;
            case McuDef.CMD_POWER:
                if (powerListener != null) {
                    // Example: a first byte of 0x02 counts as on, the same as 0x01.
                    powerListener.updatePower(data[0] != 0);
                }
                break;
            case McuDef.CMD_SURGE:
                if (powerListener != null) {
                    powerListener.updateSurge(data[0] != 0);
                }
                break;
            case McuDef.CMD_ARM_READY:
                if (powerListener != null) {
                    // Only the command matters here; no payload byte is read.
                    powerListener.updateArmReadyFeedBack();
                }
                break;
            case McuDef.CMD_TIME:
                if (systemTimeListener != null) {
                    // year from 2000, month 1-12 to Calendar's 0-11
                    systemTimeListener.updateSystemDate(2000 + (data[0] & 0xff), (data[1] & 0xff) - 1, data[2] & 0xff);
                    // The date call comes before the time call, and each of the six bytes is read
                    // unsigned.
                    systemTimeListener.updateSystemTime(data[3] & 0xff, data[4] & 0xff, data[5] & 0xff);
                }
                break;
            case McuDef.CMD_BRAKE:
                if (brakeListener != null) {
                    brakeListener.onBrake(data[0] != 0);
                }
                break;
            case McuDef.CMD_BACKCAR:
                if (backCarListener != null) {
                    backCarListener.onBackCar(data[0] != 0);
                }
                break;
            case McuDef.CMD_LAMP:
                if (lampListener != null) {
                    lampListener.onLamp(data[0] != 0);
                }
                break;
            case McuDef.CMD_MUTE:
                if (muteListener != null) {
                    muteListener.onMute(data[0] != 0);
                }
                break;
            case McuDef.CMD_VERSION:
                if (mcuVersionListener != null) {
                    // All len bytes from offset 0 become the version text, decoded as US-ASCII.
                    mcuVersionListener.updateMcuVersion(new String(data, 0, len, StandardCharsets.US_ASCII));
                }
                break;
            default:
                McuDef.LogHex(TAG, cmd, data, len);
                break;
        }
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setPowerListener(PowerListener listener) {
        powerListener = listener;
    }

    public void setSystemTimeListener(SystemTimeListener listener) {
        systemTimeListener = listener;
    }

    public void setBrakeListener(BrakeListener listener) {
        brakeListener = listener;
    }

    public void setBackCarListener(BackCarListener listener) {
        backCarListener = listener;
    }

    public void setLampListener(LampListener listener) {
        lampListener = listener;
    }

    public void setMcuVersionListener(McuVersionListener listener) {
        mcuVersionListener = listener;
    }

    public void setMuteListener(MuteListener listener) {
        muteListener = listener;
    }

    public interface KeyListener {
        /**
         * keyType and keyAction arrive already mapped from the raw bytes by nativeToType.
         */
        void onKeyClick(KeyDef.KeyType keyType, KeyDef.KeyAction keyAction);
    }

    public interface PowerListener {
        /**
         * One listener takes three commands: CMD_POWER, CMD_SURGE and CMD_ARM_READY.
         */
        void updatePower(boolean bOn);

        void updateSurge(boolean bStart);

        void updateArmReadyFeedBack();
    }

    public interface SystemTimeListener {
        /**
         * mon arrives 0-based, as Calendar uses, because parse has already subtracted 1.
         */
        void updateSystemDate(int year, int mon, int day);

        void updateSystemTime(int hour, int min, int sec);
    }

    public interface BrakeListener {
        void onBrake(boolean bBrake);
    }

    public interface BackCarListener {
        void onBackCar(boolean bBackCar);
    }

    public interface LampListener {
        void onLamp(boolean bLight);
    }

    public interface McuVersionListener {
        void updateMcuVersion(String version);
    }

    public interface MuteListener {
        void onMute(boolean bMute);
    }
}

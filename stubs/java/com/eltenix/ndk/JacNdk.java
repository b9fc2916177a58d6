package com.eltenix.ndk;

import com.eltenix.common.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the head unit's native GPIO / touch-panel library, which only the device has. GPIO
 * levels are kept in memory, shared by all instances; a pin never written reads 1 (high).
 */
public class JacNdk {
    private static final String TAG = "JacNdk";
    private static final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
    private static volatile int tpDisabled;

    public void nativeWriteGPIO(int pin, int level) {
        LogUtils.LOGI(TAG, "gpio " + pin + " <- " + level);
        levels.put(pin, level);
    }

    public int nativeReadGPIO(int pin) {
        return levels.getOrDefault(pin, 1);
    }

    public void nativeDisableTp(int disable) {
        LogUtils.LOGI(TAG, "touch panel disabled: " + disable);
        tpDisabled = disable;
    }
}

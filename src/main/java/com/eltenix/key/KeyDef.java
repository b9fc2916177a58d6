/*
 * Numbers the key types and key actions the MCU reports. Each enum value's nativeInt is its
 * position, and nativeToType turns a received number back into the value by indexing values().
 * Because the MCU's byte is read as that position, inserting, removing or reordering constants
 * changes which key or action a byte stands for.
 */
package com.eltenix.key;

public class KeyDef {
    /**
     * Shared counters read while the enum constants are created, so each nativeInt equals the
     * constant's declaration position.
     */
    private static int keyTypePOS = 0;
    /**
     * A separate counter, so KeyAction numbers start at 0 on their own: KEY_ACTION_UP is 0 and
     * KEY_ACTION_DOWN_DURATION is 2.
     */
    private static int keyActionPOS = 0;

    public enum KeyType {
        /**
         * Example: KEY_VOL_INC sits at position 6 and so has nativeInt 6.
         */
        KEY_UNKNOWN(keyTypePOS++),
        KEY_POWER(keyTypePOS++),
        KEY_HOME(keyTypePOS++),
        KEY_BACK(keyTypePOS++),
        KEY_MENU(keyTypePOS++),
        KEY_MODE(keyTypePOS++),
        KEY_VOL_INC(keyTypePOS++),
        KEY_VOL_DEC(keyTypePOS++),
        KEY_MUTE(keyTypePOS++),
        KEY_PLAY(keyTypePOS++),
        KEY_PAUSE(keyTypePOS++),
        KEY_PPAUSE(keyTypePOS++),
        KEY_PREV(keyTypePOS++),
        KEY_NEXT(keyTypePOS++),
        KEY_FB(keyTypePOS++),
        KEY_FF(keyTypePOS++),
        KEY_SCAN(keyTypePOS++),
        KEY_BAND(keyTypePOS++),
        KEY_FM(keyTypePOS++),
        KEY_AM(keyTypePOS++),
        KEY_BT(keyTypePOS++),
        KEY_ANSWER(keyTypePOS++),
        KEY_HANGUP(keyTypePOS++),
        KEY_BTMUSIC(keyTypePOS++),
        KEY_GPS(keyTypePOS++),
        KEY_AUDIO(keyTypePOS++),
        KEY_VIDEO(keyTypePOS++),
        KEY_PHOTO(keyTypePOS++),
        KEY_SETTING(keyTypePOS++),
        KEY_EQ(keyTypePOS++),
        KEY_AUX(keyTypePOS++),
        KEY_TV(keyTypePOS++),
        KEY_DVR(keyTypePOS++),
        KEY_DVD(keyTypePOS++),
        KEY_LINK(keyTypePOS++),
        KEY_SPEECH(keyTypePOS++),
        KEY_SYSINFO(keyTypePOS++),
        KEY_DISP_CLK(keyTypePOS++),
        KEY_BGLIGHT(keyTypePOS++),
        KEY_LIST(keyTypePOS++),
        ;

        public int nativeInt;

        KeyType(int what) {
            this.nativeInt = what;
        }

        /**
         * A value outside 0 to 39 throws ArrayIndexOutOfBoundsException.
         */
        public static KeyType nativeToType(int nativeint) {
            return values()[nativeint];
        }
    }

    public enum KeyAction {
        KEY_ACTION_UP(keyActionPOS++),
        KEY_ACTION_DOWN_SHORT(keyActionPOS++),
        KEY_ACTION_DOWN_DURATION(keyActionPOS++),
        ;

        public int nativeInt;

        KeyAction(int what) {
            this.nativeInt = what;
        }

        public static KeyAction nativeToType(int nativeint) {
            // A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return values()[nativeint];
        }
    }
}

/*
 * Carries one command or state notification as an eMessage kind plus an untyped extra payload, and
 * recycles messages through a shared pool. Obtain fills either a pooled or a new instance. The
 * typed getters cast the extra back to whatever the sender stored. recycle clears both fields
 * before returning the message to the pool. Source and PhoneExtra are payload types for page
 * requests and call state.
 */
package com.eltenix.source;

import android.content.Intent;
import android.util.Pools;

import com.eltenix.common.ExtraData;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.state.JacState;

public class JacMessage {
    private static final String TAG = "JacMessage";
    /**
     * Read and incremented as the enum constants are created, giving them consecutive values from
     * 0 in declaration order. It ends at 27 and is not read again.
     */
    private static int eMessagePOS = 0;

    public eMessage iWhat;
    private Object extra;

    public enum eMessage {
        MSG_CMD_INIT(eMessagePOS++),
        MSG_CMD_DEINIT(eMessagePOS++),
        MSG_CMD_SYSTEM_READY(eMessagePOS++),
        MSG_CMD_POWER(eMessagePOS++),
        MSG_CMD_STANDBY(eMessagePOS++),
        MSG_CMD_SHUTDOWN(eMessagePOS++),
        MSG_CMD_RESETARM(eMessagePOS++),
        MSG_CMD_REBOOT(eMessagePOS++),
        MSG_CMD_SOURCE(eMessagePOS++),
        MSG_CMD_DISPLAY(eMessagePOS++),
        MSG_CMD_IO_MUTE(eMessagePOS++),
        MSG_CMD_VOLUME(eMessagePOS++),
        MSG_CMD_KEY(eMessagePOS++),
        MSG_CMD_LASTMEMORY(eMessagePOS++),
        MSG_CMD_EXEC_CACHE(eMessagePOS++),

        MSG_STATE_MCU_READY(eMessagePOS++),
        MSG_STATE_SURGE(eMessagePOS++),
        MSG_STATE_DEVICE(eMessagePOS++),
        MSG_STATE_BACKCAR(eMessagePOS++),
        MSG_STATE_BRAKE(eMessagePOS++),
        MSG_STATE_DISPLAY(eMessagePOS++),
        MSG_STATE_IO_MUTE(eMessagePOS++),
        MSG_STATE_BTCONNECT(eMessagePOS++),
        MSG_STATE_PHONE(eMessagePOS++),
        MSG_STATE_LAMP(eMessagePOS++),
        MSG_STATE_PACKAGE(eMessagePOS++),
        MSG_STATE_NAVIGATION(eMessagePOS++),
        ;

        /**
         * Must list the constants in declaration order so that sTypes[n].nativeInt equals n. A new
         * constant has to be added here and in the enum at the same position.
         */
        private static eMessage[] sTypes = {
                MSG_CMD_INIT,
                MSG_CMD_DEINIT,
                MSG_CMD_SYSTEM_READY,
                MSG_CMD_POWER,
                MSG_CMD_STANDBY,
                MSG_CMD_SHUTDOWN,
                MSG_CMD_RESETARM,
                MSG_CMD_REBOOT,
                MSG_CMD_SOURCE,
                MSG_CMD_DISPLAY,
                MSG_CMD_IO_MUTE,
                MSG_CMD_VOLUME,
                MSG_CMD_KEY,
                MSG_CMD_LASTMEMORY,
                MSG_CMD_EXEC_CACHE,
                MSG_STATE_MCU_READY,
                MSG_STATE_SURGE,
                MSG_STATE_DEVICE,
                MSG_STATE_BACKCAR,
                MSG_STATE_BRAKE,
                MSG_STATE_DISPLAY,
                MSG_STATE_IO_MUTE,
                MSG_STATE_BTCONNECT,
                MSG_STATE_PHONE,
                MSG_STATE_LAMP,
                MSG_STATE_PACKAGE,
                MSG_STATE_NAVIGATION,
        };

        public int nativeInt;

        eMessage(int what) {
            this.nativeInt = what;
        }

        /**
         * Maps a number back to its constant by array index; for example, 15 gives
         * MSG_STATE_MCU_READY. Values outside 0 to 26 throw ArrayIndexOutOfBoundsException.
         */
        public static eMessage nativeToType(int nativeint) {
            return sTypes[nativeint];
        }
    }

    /**
     * Describes a page to open, together with launch flags and optional extra data.
     */
    public static class Source {
        public String page;
        public int flag;
        public ExtraData extraData;

        /**
         * The shorter constructors default the flag to FLAG_ACTIVITY_NEW_TASK, which Android
         * requires when starting an activity from a context that is not an activity.
         */
        public Source(String page) {
            this(page, null, Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public Source(String page, ExtraData extraData) {
            this(page, extraData, Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public Source(String page, ExtraData extraData, int flag) {
            this.page = page;
            this.extraData = extraData;
            this.flag = flag;
        }

        public String toString() {
            return "page:" + page + ", flag:" + flag + ", ExtraData:" + extraData;
        }
    }

    private JacMessage(eMessage what, Object obj) {
        update(what, obj);
    }

    /**
     * Overwrites both fields, so a reused message carries nothing over from its previous use.
     */
    public void update(eMessage what, Object obj) {
        this.iWhat = what;
        this.extra = obj;
    }

    /**
     * Drops the payload reference so that a pooled message does not keep it reachable.
     */
    public void clean() {
        this.iWhat = null;
        this.extra = null;
    }

    /**
     * Call-state payload; the number is an empty string when the one-argument constructor is used.
     */
    public static class PhoneExtra {
        public JacState.eCallState callState;
        public String callNumber = "";

        public PhoneExtra(JacState.eCallState state, String number) {
            this.callNumber = number;
            this.callState = state;
        }

        public PhoneExtra(JacState.eCallState state) {
            this.callNumber = "";
            this.callState = state;
        }

        public String toString() {
            return "callState:" + callState + ", callNumber:" + callNumber;
        }
    }

    @Override
    public String toString() {
        // The identity hash tells pooled instances apart in the acquire and release logs.
        return "[" + Integer.toHexString(hashCode()) + "] iWhat:" + iWhat + ", extra:" + extra;
    }

    /**
     * Holds up to 50 recycled messages. Releasing one that is already pooled throws
     * IllegalStateException, and releases beyond capacity are dropped.
     */
    private static final Pools.SynchronizedPool<JacMessage> sPool = new Pools.SynchronizedPool<>(50);

    /**
     * A fresh instance is created only when the pool is empty, and that case is logged as a
     * warning.
     */
    public static JacMessage Obtain(eMessage what, Object obj) {
        JacMessage msg = sPool.acquire();
        if (msg == null) {
            msg = new JacMessage(what, obj);
            LogUtils.LOGW(TAG, "product JacMessage:" + msg);
        } else {
            msg.update(what, obj);
            if (LogDebug.IS_DEBUG_JAC_MSG())
                LogUtils.LOGI(TAG, "acquire JacMessage:" + msg);
        }
        return msg;
    }

    public static JacMessage Obtain(eMessage what) {
        return Obtain(what, null);
    }

    /**
     * The message must not be used after this call, because a later Obtain may hand it out with
     * other contents.
     */
    public void recycle() {
        if (LogDebug.IS_DEBUG_JAC_MSG())
            LogUtils.LOGI(TAG, "release JacMessage:" + this);
        clean();
        sPool.release(this);
    }

    /**
     * Unboxes the extra, so it throws ClassCastException if another type was stored and
     * NullPointerException if Obtain was given no extra.
     */
    public boolean getBooleanExtra() {
        return (Boolean) extra;
    }

    /**
     * Follows the same rules as getBooleanExtra, unboxing an Integer.
     */
    public int getIntExtra() {
        return (Integer) extra;
    }

    /**
     * Returns null when no extra was given; any other stored type throws ClassCastException.
     */
    public String getStringExtra() {
        return (String) extra;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Throws ClassCastException unless the sender stored a Source, and returns null when there is
     * no extra.
     */
    public Source getSource() {
        return (Source) extra;
    }

    /**
     * Returns the PhoneExtra the sender stored; any other stored type throws ClassCastException.
     */
    public PhoneExtra getPhoneExtra() {
        return (PhoneExtra) extra;
    }
}

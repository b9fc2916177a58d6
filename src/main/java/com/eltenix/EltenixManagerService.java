/*
 * Implements the binder service behind IEltenixManager. Remote calls for keys, pages, audio, MCU
 * traffic and prompts are either handed straight to the matching manager or turned into a
 * JacMessage and pushed to the JacSystem worker thread. McuParse listeners also only push
 * messages, so power, display, mute, reverse and call state all change on that one thread. Each
 * pass of the thread's loop drains the queue, then runs a one-second tick (heartbeat, time sync,
 * standby countdown) and a short-period tick that debounces the reverse GPIO. Requests that cannot
 * act yet, during a call, while reversing, during a surge or before the MCU is ready, are parked
 * in an action cache and replayed through MSG_CMD_EXEC_CACHE once those states clear. The
 * constructor queues MSG_CMD_INIT, and notifySystemReady later queues the second boot stage.
 */
package com.eltenix;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.eltenix.audio.AudioImpl;
import com.eltenix.audio.AudioInc;
import com.eltenix.common.ExtraData;
import com.eltenix.common.ListThread;
import com.eltenix.common.LogDebug;
import com.eltenix.common.XUtils;
import com.eltenix.data.DataStore;
import com.eltenix.key.KeyDef;
import com.eltenix.key.KeyManager;
import com.eltenix.mcu.McuClient;
import com.eltenix.mcu.McuDef;
import com.eltenix.mcu.McuManager;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;
import com.eltenix.prompt.PromptManager;
import com.eltenix.protocol.McuParse;
import com.eltenix.source.JacMediaSession;
import com.eltenix.source.JacMessage;
import com.eltenix.source.SourceMgr;
import com.eltenix.state.JacState;
import com.eltenix.state.JacStateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import static com.eltenix.common.LogUtils.LOGD;
import static com.eltenix.common.LogUtils.LOGE;
import static com.eltenix.common.LogUtils.LOGI;
import static com.eltenix.common.LogUtils.LOGW;

public class EltenixManagerService extends IEltenixManager.Stub {
    /**
     * Millisecond span that run() compares against SystemClock.uptimeMillis() to decide when
     * Timer1sProc is due.
     */
    public static final int SECOND = 1000;
    /**
     * GPIO pin passed to nativeReadGPIO by BackCarEliminateJitter on every loop pass, but only
     * when reverse is not reported by the MCU.
     */
    public static final int GPIO_BACKCAR = 51;
    /**
     * GPIO pin driven to GPIO_LOW once in execSystemReady, after the recovery thread has been
     * started.
     */
    public static final int GPIO_BOOT_FINISH = 54;
    public static final int GPIO_HIGH = 1;
    public static final int GPIO_LOW = 0;
    private static final String TAG = "ElteNixManagerService";
    /**
     * Static, so it is shared by every instance in the process: execInit runs its setup only while
     * this is true, and execDeInit sets it back to true so a later instance can initialise again.
     */
    private static boolean mbFirstRun = true;
    /**
     * One MCU client shared by the whole process; the per-instance mcuSender wraps it, and the
     * command bytes in cmds are registered on it in execMcuInit.
     */
    private static McuClient mcuClient = new McuClient("JacKernel");
    // mcu commands registered at the mcu client
    private static byte[] cmds = {McuDef.CMD_HEARTBEAT, McuDef.CMD_TIME, McuDef.CMD_ARM_READY, McuDef.CMD_SURGE,
            McuDef.CMD_LAMP, McuDef.CMD_POWER, McuDef.CMD_KEY, McuDef.CMD_BRAKE, McuDef.CMD_BACKCAR, McuDef.CMD_MUTE,
            McuDef.CMD_VERSION, McuDef.CMD_DISPLAY};
    /**
     * Static but reassigned by every constructor, so the most recently built service's SourceMgr
     * is the one all instances use.
     */
    private static SourceMgr sourceManager;
    /**
     * Set once by execSystemReady and cleared by execDeInit; while false, adjustStreamVolume and
     * setStreamVolume return true without touching audio.
     */
    private static boolean mbSystemReady = false;
    /**
     * Becomes true in execMcuReady; until then MSG_CMD_IO_MUTE is cached rather than sent to the
     * MCU.
     */
    private static boolean mbMcuReady = false;
    /**
     * True between surge start and surge end as reported by the MCU; while set, mute commands are
     * cached instead of applied.
     */
    private static boolean mbSurge = false;
    private Context context;
    private KeyManager keyManager;
    private JacStateManager jacStateManager;
    private McuSender mcuSender = new McuSender(mcuClient);
    private McuParse mcuParse = new McuParse();
    private McuManager mcuManager = new McuManager();
    private JacMediaSession jacMediaSession;
    private AudioManager mAM;
    private JacNdk mJacNdk = new JacNdk();
    /**
     * Polled from Timer100msProc only when JacSystem.isMcuBC is false, so the GPIO and the MCU
     * never both drive reverse state.
     */
    private BackCarEliminateJitter bcMonitor = new BackCarEliminateJitter();
    private DataStore mDS;
    private PromptManager promptManager = new PromptManager();
    /**
     * MCU key reports go through the public sendKeyEvent, so hardware keys pass the same standby,
     * sleep, phone and reverse filters in dispatchKey as keys from remote callers.
     */
    private McuParse.KeyListener keyListener = new McuParse.KeyListener() {

        @Override
        public void onKeyClick(KeyDef.KeyType keyType, KeyDef.KeyAction keyAction) {
            try {
                sendKeyEvent(keyType.nativeInt, keyAction.nativeInt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * bOn is inverted for MSG_CMD_STANDBY: a power-off report (bOn false) pushes true, so
     * execStandby enters standby, and a power-on report pushes false, so it leaves standby.
     */
    private McuParse.PowerListener shutdownListener = new McuParse.PowerListener() {
        @Override
        public void updatePower(boolean bOn) {
            LOGE(TAG, "updatePower:" + (bOn ? "power on" : "standby"));
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_STANDBY, !bOn));
        }

        @Override
        public void updateSurge(boolean bStart) {
            LOGE(TAG, "update surge:" + (bStart ? "start" : "end"));
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_SURGE, bStart));
        }

        // The MCU's arm-ready feedback is what marks the MCU ready; execMcuReady then starts the
        // heartbeat and replays cached actions.
        @Override
        public void updateArmReadyFeedBack() {
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_MCU_READY));
        }
    };
    private McuParse.BrakeListener brakeListener = new McuParse.BrakeListener() {

        @Override
        public void onBrake(boolean bBrake) {
            LOGE(TAG, "onBrake:" + bBrake);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BRAKE, bBrake));
        }
    };
    private McuParse.MuteListener muteListener = new McuParse.MuteListener() {

        @Override
        public void onMute(boolean bMute) {
            LOGE(TAG, "onMute:" + bMute);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_IO_MUTE, bMute));
        }
    };
    /**
     * Reverse reports from the MCU are ignored unless DataStore.isMcuBackCar() is set; otherwise
     * reverse comes from the GPIO debounce.
     */
    private McuParse.BackCarListener backCarListener = new McuParse.BackCarListener() {
        @Override
        public void onBackCar(boolean bBackCar) {
            LOGE(TAG, "onBackCar:" + bBackCar);
            // 从mcu中获取倒车信号
            if (DataStore.isMcuBackCar()) {
                // On entering reverse, the "backcar" page request is pushed ahead of the state
                // message, so if the queue is handled in push order it reaches MSG_CMD_SOURCE
                // before isBackCar() turns true and is launched rather than cached.
                if (bBackCar) {
                    jacSystem.CmdSource("backcar");
                }
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BACKCAR, bBackCar));
            }
        }
    };
    private McuParse.LampListener lampListener = new McuParse.LampListener() {

        @Override
        public void onLamp(boolean bLight) {
            LOGE(TAG, "onLamp:" + bLight);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_LAMP, bLight));
        }
    };
    /**
     * mDS is checked for null because the listener can only store the version once the constructor
     * has created the DataStore.
     */
    private McuParse.McuVersionListener mcuVersionListener = new McuParse.McuVersionListener() {
        @Override
        public void updateMcuVersion(String version) {
            LOGE(TAG, "updateMcuVersion:" + version);
            if (null != mDS) {
                mDS.setMcuVersion(version);
            }
        }
    };
    private AudioImpl audioImpl;
    private JacSystem jacSystem;
    private JacSysTime jacSysTime = new JacSysTime();
    /**
     * The power key from KeyManager becomes MSG_CMD_POWER, which execPower handles as a toggle
     * between on and sleep.
     */
    private KeyManager.OnPowerListener powerListener = new KeyManager.OnPowerListener() {

        @Override
        public void OnPowerKey() {
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_POWER));
        }
    };

    /**
     * The worker thread is created and started first, because every manager built below takes
     * jacSystem as its message sink. Any exception is printed and construction carries on with
     * whatever fields were already set.
     */
    public EltenixManagerService(Context context) {
        LOGE(TAG, "construct!++ : context:" + context);
        try {
            this.context = context;
            jacSystem = new JacSystem();
            jacSystem.start();

            jacStateManager = new JacStateManager(context, jacSystem);
            sourceManager = new SourceMgr(context, jacSystem);
            audioImpl = new AudioImpl(context);
            keyManager = new KeyManager(context, jacSystem);
            keyManager.setPowerlistener(powerListener);
            mDS = new DataStore(context);

            // Queued after all managers exist, so execInit on the worker thread can use
            // sourceManager, jacStateManager and mcuManager.
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_INIT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGE(TAG, "construct!-- : context:" + context);
    }

    /**
     * Runs only when the garbage collector finalises this object; it queues MSG_CMD_DEINIT and
     * then stops the worker thread.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOGE(TAG, "destruct!++");
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DEINIT));
        jacSystem.exit();
        LOGE(TAG, "destruct!--");
    }

    @Override
    public String getVersion() throws RemoteException {
        return "build@2018-8-22 09:20:49";
    }

    /**
     * The media session is created here rather than in the constructor; a failure is printed and
     * MSG_CMD_SYSTEM_READY is still queued, and execSystemReady acts on it only the first time.
     */
    @Override
    public void notifySystemReady() throws RemoteException {
        try {
            jacMediaSession = new JacMediaSession(context);
            jacMediaSession.active();
        } catch (Exception e) {
            e.printStackTrace();
        }
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SYSTEM_READY));
    }

    @Override
    public void notifyAudioFocus(int durationHint, int stream, String packetName, String clientID) throws RemoteException {
        try {
            audioImpl.onAudioFocus(durationHint, stream, sourceManager.queryPageName(packetName, clientID));

            // 记录获得音频焦点的媒体源
            String key = sourceManager.getMediaByAudioFocus(durationHint, stream, packetName, clientID);
            // The last source is saved only for a non-empty media key while no call or reverse is
            // active and power is on, so interruptions and standby do not overwrite the source
            // restored at boot.
            if (key != null
                    && !key.isEmpty()
                    && !jacStateManager.isPhone()
                    && !jacStateManager.isBackCar()
                    && jacStateManager.isPowerOn()) {
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_LASTMEMORY, key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestKeyFocus(IBinder binder) throws RemoteException {
        keyManager.requestKeyFocus(binder);
    }

    @Override
    public void abandonKeyFocus(IBinder binder) throws RemoteException {
        keyManager.abandonKeyFocus(binder);
    }

    /**
     * Native ints are turned into KeyDef enums before filtering; any exception, including one
     * thrown by that conversion, makes the call return false.
     */
    @Override
    public boolean sendKeyEvent(int keyCode, int keyAction) throws RemoteException {
        try {
            return dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.nativeToType(keyAction));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a short down followed by an up through dispatchKey; returns true even when either key
     * was filtered out.
     */
    @Override
    public boolean simulateKey(int keyCode) throws RemoteException {

        try {
            dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT);
            dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_UP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Filters are checked in a fixed order: standby or shutdown drops every key; sleep drops only
     * sleep-filter keys; a call drops phone-filter keys; reverse drops the key if the system is
     * also asleep or it is a reverse-filter key. For example, while reversing and asleep every key
     * is dropped, even one that is not a reverse-filter key.
     */
    private boolean dispatchKey(KeyDef.KeyType key, KeyDef.KeyAction action) {
        try {
            if (jacStateManager.isStandby()
                    || jacStateManager.isShutDown()) {
                LOGW(TAG, "system is " + (jacStateManager.isStandby() ? "standby" : "shutdown") + ", ignore key:" + key);
                return false;
            }
            if (jacStateManager.isSleep()
                    && keyManager.isSleepFilterKey(key)) {
                LOGW(TAG, "system is sleep, ignore key:" + key);
                return false;
            }
            if (jacStateManager.isPhone()
                    && keyManager.isPhoneFilterKey(key)) {
                LOGW(TAG, "system is under calling, ignore key:" + key);
                return false;
            }
            if (jacStateManager.isBackCar()
                    && (jacStateManager.isSleep()
                    || keyManager.isBackCarFilterKey(key))) {
                LOGW(TAG, "system is under backcar, ignore key:" + key);
                return false;
            }
            return keyManager.sendKeyEvent(key, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The return value tells the caller whether the key is consumed: true stops normal handling.
     * HOME and BACK are consumed only during a call or reverse, the custom codes are remapped and
     * consumed, code 300 is consumed, and every other code returns false.
     */
    @Override
    public boolean handleGlobalKey(int keyCode, int keyAction) throws RemoteException {
        KeyDef.KeyType keyType = KeyDef.KeyType.KEY_UNKNOWN;
        boolean bRet = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                // 蓝牙通话、倒车下不响应按键
                if (jacStateManager.isPhone() || jacStateManager.isBackCar()) {
                    LOGE(TAG, "system under bt(" + jacStateManager.isPhone() + ") backcar(" + jacStateManager.isBackCar() + "), ignore key:" + keyCode);
                    bRet = true;
                } else {
                    bRet = false;
                }
                break;
            // 自定义按键码
            case 276:
            case 286:
                keyType = KeyDef.KeyType.KEY_POWER;
                break;
            case 277:
            case 287:
                keyType = KeyDef.KeyType.KEY_HOME;
                break;
            case 278:
            case 288:
                keyType = KeyDef.KeyType.KEY_BACK;
                break;
            case 279:
            case 289:
                keyType = KeyDef.KeyType.KEY_VOL_INC;
                break;
            case 280:
            case 290:
                keyType = KeyDef.KeyType.KEY_VOL_DEC;
                break;
            case 300:
                // Only the release of code 300 matters: it reopens a closed display through
                // MSG_CMD_DISPLAY with an explicit true.
                if (KeyEvent.ACTION_UP == keyAction) {
                    // touch up, display on
                    if (jacStateManager.isDisplayClose()) {
                        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY, true));
                    }
                }
                break;
            default:
                bRet = false;
                break;
        }
        LOGD(TAG, "handleGlobalKey: key:" + keyCode + " action:" + keyAction);

        // ACTION_DOWN becomes a short press and ACTION_UP a release; any other action sends
        // nothing, so long presses are never produced here.
        if (keyType != KeyDef.KeyType.KEY_UNKNOWN) {
            if (keyAction == KeyEvent.ACTION_DOWN) {
                sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT.nativeInt);
            } else if (keyAction == KeyEvent.ACTION_UP) {
                sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_UP.nativeInt);
            }
        }

        return bRet;
    }

    @Override
    public boolean registerMcuListener(String user, byte[] cmds, IBinder binder) throws RemoteException {
        // The MCU registration, send and monopoly calls are passed to McuManager unchanged apart
        // from turning the length byte into an int.
        return mcuManager.Register(user, cmds, binder);
    }

    @Override
    public boolean unregisterMcuListener(String user, byte[] cmds, IBinder binder) throws RemoteException {
        return mcuManager.UnRegister(user, cmds, binder);
    }

    @Override
    public boolean send2Mcu(String user, byte cmd, byte[] data, byte data_len, boolean bNeedAck, int iMask) {
        return mcuManager.Send2Mcu(user, cmd, data, XUtils.Byte2Int(data_len), bNeedAck, iMask);
    }

    @Override
    public boolean monopolize(String user, boolean bEntry, byte[] cmds) throws RemoteException {
        return mcuManager.Monopoly(user, bEntry, cmds);
    }

    @Override
    public boolean registerPage(String pageID, String packageName, String activityName, boolean bSource, boolean bMedia) throws RemoteException {
        return sourceManager.registerSource(pageID, packageName, activityName, bSource, bMedia);
    }

    /**
     * Always returns true: the request is only queued, and JacMessageProc may later launch it,
     * cache it during a call or reverse, or drop it while not powered on.
     */
    @Override
    public boolean requestPage(String pageID, int flag, ExtraData extraData) throws RemoteException {
        jacSystem.CmdSource(pageID, extraData, flag);
        LOGE(TAG, "requestPage:" + pageID + " flag:" + flag + " extraData:" + extraData);
        return true;
    }

    @Override
    public boolean registerJacStateListener(IBinder binder) throws RemoteException {
        return jacStateManager.registerJacStateListener(binder);
    }

    @Override
    public boolean unregisterJacStateListener(IBinder binder) throws RemoteException {
        return jacStateManager.unregisterJacStateListener(binder);
    }

    /**
     * The explicit value makes JacMessageProc set the display to bDisplay instead of toggling it.
     */
    @Override
    public boolean requestDisplay(boolean bDisplay) throws RemoteException {
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY, bDisplay));
        return true;
    }

    @Override
    public boolean registerPrompt(IBinder binder) throws RemoteException {
        return promptManager.registerPrompt(binder);
    }

    @Override
    public boolean unregisterPrompt(IBinder binder) throws RemoteException {
        return promptManager.unregisterPrompt(binder);
    }

    @Override
    public boolean requestPrompt(int type, int param, ExtraData extraData) throws RemoteException {
        return promptManager.requestPrompt(type, param, extraData);
    }

    @Override
    public IBinder getAudioImpl() throws RemoteException {
        return audioImpl.asBinder();
    }

    /**
     * Mute flags are applied twice: once through the queued mute path and again through
     * audioImpl.adjustStreamVolume. Returns true when the system is not ready or when an exception
     * is caught.
     */
    @Override
    public boolean adjustStreamVolume(int stream, int adjustFlag) throws RemoteException {
        try {
            LOGD(TAG, "adjustStreamVolume:" + stream + " adjustFlag:" + adjustFlag + " systemReady:" + mbSystemReady);

            // when sys service was not ready,jlgefb crash!
            if (!mbSystemReady) {
                return true;
            }

            // do mute,use main audioimpl's stream
            switch (adjustFlag) {
                case AudioManager.ADJUST_MUTE:
                    setMute(true);
                    break;
                case AudioManager.ADJUST_UNMUTE:
                    setMute(false);
                    break;
                case AudioManager.ADJUST_TOGGLE_MUTE:
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_IO_MUTE));
                    break;
            }

            return audioImpl.adjustStreamVolume(AudioInc.JacAudioStream.nativeToType(stream), adjustFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean setStreamVolume(int stream, int index) throws RemoteException {
        try {
            LOGD(TAG, "setStreamVolume:" + stream + " index:" + index + " systemReady:" + mbSystemReady);

            // when sys service was not ready,jlgefb crash!
            if (!mbSystemReady)
                return true;
            return audioImpl.setStreamVolume(AudioInc.JacAudioStream.nativeToType(stream), index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only queued: the mute is applied when no surge is active and the MCU is ready, otherwise it
     * is cached and replayed later. Always returns true.
     */
    @Override
    public boolean setMute(boolean bMute) throws RemoteException {
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_IO_MUTE, bMute));
        return true;
    }

    /**
     * Like the two getters below, returns -1 when the stream conversion or audioImpl throws.
     */
    @Override
    public int getStreamMaxVolume(int stream) throws RemoteException {
        int vol = -1;
        try {
            vol = audioImpl.getStreamMaxVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    public int getStreamMinVolume(int stream) throws RemoteException {
        int vol = -1;
        try {
            vol = audioImpl.getStreamMinVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    public int getStreamVolume(int stream) throws RemoteException {
        int vol = -1;
        try {
            vol = audioImpl.getStreamVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    /**
     * Falls back to AudioManager.STREAM_MUSIC if audioImpl throws.
     */
    @Override
    public int getStreamType() throws RemoteException {
        int stream = AudioManager.STREAM_MUSIC;
        try {
            stream = audioImpl.getStreamType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Saturating counter clamped to [iMin, iMax] that restarts from the midpoint; used for
     * debouncing.
     */
    class RangeNumber {
        int iMin = 0;
        int iMax = 10;
        int num = 0;

        public RangeNumber(int min, int max) {
            iMin = min;
            iMax = max;
            reset();
        }

        public int Inc() {
            // Increments first and then clamps, so at iMax the value stays at iMax; Dec does the
            // same at iMin.
            num = ++num > iMax ? iMax : num;
            return num;
        }

        public int Dec() {
            num = --num < iMin ? iMin : num;
            return num;
        }

        public void reset() {
            // Integer midpoint: for 0 and 8 this gives 4, so four steps in one direction reach
            // either end.
            num = (iMin + iMax) / 2;
        }
    }

    /**
     * Debounces the reverse GPIO: a low reading counts up toward reverse on, a high reading counts
     * down toward off, and any change of level restarts at 4. Trace after a high level: first low
     * read resets to 4 and Inc gives 5, then 6, 7, 8, so reverse turns on at the fourth
     * consecutive low reading; a single glitch just restarts the count.
     */
    class BackCarEliminateJitter extends RangeNumber {

        private static final int BC_MIN = 0;
        private static final int BC_MAX = 8;
        /**
         * Starts high, so the first low reading counts as a change and resets the counter.
         */
        private long lastState = GPIO_HIGH;
        private boolean bBackCar = false;

        public BackCarEliminateJitter() {
            super(BC_MIN, BC_MAX);
        }

        public void TimerProc() throws Exception {
            //消除抖动: 0 low(end) 1:high(start)
            long state = mJacNdk.nativeReadGPIO(GPIO_BACKCAR);
            if (lastState != state) {
                lastState = state;
                reset();
            }

            if (GPIO_HIGH == state) {
                if (Dec() == BC_MIN) {
                    bBackCar = false;
                }
            } else if (GPIO_LOW == state) {
                if (Inc() == BC_MAX) {
                    bBackCar = true;
                }
            } else {
                // Readings other than GPIO_HIGH and GPIO_LOW end the poll without counting or
                // notifying.
                return;
            }

            // Only a difference from the state manager is pushed, so once the state message has
            // been processed, steady readings push nothing.
            if (bBackCar != jacStateManager.isBackCar()) {
                LOGE(TAG, "OnBackCar:" + bBackCar);
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BACKCAR, bBackCar));
            }
        }
    }

    /**
     * Receives date and time from the MCU and sets the system clock; once a sync has run,
     * Timer1sProc also sends the system time to the MCU every second.
     */
    private class JacSysTime implements McuParse.SystemTimeListener {
        private int year;
        private int mon;
        private int day;
        private int hour;
        private int min;
        private int sec;
        private boolean bSynced = false;

        public boolean isSynced() {
            return bSynced;
        }

        @Override
        public void updateSystemDate(int year, int mon, int day) {
            this.year = year;
            this.mon = mon;
            this.day = day;
        }

        @Override
        public void updateSystemTime(int hour, int min, int sec) {
            this.hour = hour;
            this.min = min;
            this.sec = sec;

            // 更新系统时间
            setSystemTime();
        }

        private void setSystemTime() {
            try {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                // Calendar.MONTH counts from 0, so mon is used as a zero-based month.
                c.set(Calendar.MONTH, mon);
                c.set(Calendar.DATE, day);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, sec);
                LOGE(TAG, "setSystemTime:" + c);
                long when = c.getTimeInMillis();

                // The clock is set only while the time in seconds since the epoch stays below
                // Integer.MAX_VALUE (2147483647); bSynced is set either way, so MCU time pushes
                // start even when the clock was not changed.
                if (when / 1000 < Integer.MAX_VALUE) {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.setTime(when);
                }
                bSynced = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single worker thread: every JacMessage is handled here one at a time, so the fields below
     * are only touched from this thread, apart from heartBeat.
     */
    public class JacSystem extends ListThread {
        /**
         * Guards heartBeat because setHeartBeat is public and isHeartBeatAlive is read on every
         * one-second tick.
         */
        public final Object HB_LOCK = new Object();
        /**
         * Read once when the thread object is built, so a later change to the DataStore setting
         * does not switch between GPIO polling and MCU reverse reports.
         */
        private boolean isMcuBC = DataStore.isMcuBackCar();
        private McuSender.HeartBeat heartBeat = McuSender.HeartBeat.HB_STOP;
        private long secondTimer = SystemClock.uptimeMillis();
        /**
         * Keyed by message type, so only the newest cached message of each kind is kept, for
         * example the last page request made during a call; replay follows the enum order of the
         * keys.
         */
        TreeMap<JacMessage.eMessage, JacMessage> mActionCache = new TreeMap<>();
        /**
         * Kept so execBackCar can re-queue the current call state after a reverse change.
         */
        private JacMessage.PhoneExtra lastPhoneExtra;
        /**
         * Used on a BT connection change to force the call state back to terminated.
         */
        private JacMessage.PhoneExtra phoneExtraTerminal = new JacMessage.PhoneExtra(JacState.eCallState.eCall_Terminated);
        /**
         * Countdown in one-second ticks started from getStandbyTimeDelay(); values of 0 or below
         * mean it is stopped.
         */
        private long standbyTimer = 0;

        public JacSystem() {
            super("JacSystem");
        }

        private void startStandbyTimer() {
            standbyTimer = DataStore.getStandbyTimeDelay();
        }

        private void stopStandbyTimer() {
            standbyTimer = 0;
        }

        /**
         * With a delay of 3: ticks see 3, 2, then 1, and on that third tick MSG_CMD_SHUTDOWN is
         * queued. stopStandbyTimer sets 0 and the decrement then leaves -1, which the > 0 check
         * treats as stopped.
         */
        public void TimerStandbyProc() {
            if (standbyTimer > 0) {
                LOGD(TAG, "standby counter: " + standbyTimer);
                if (standbyTimer == 1) {
                    LOGE(TAG, "standby timeout, cmd shutdown!");
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SHUTDOWN));
                    stopStandbyTimer();
                }
                standbyTimer--;
            }
        }

        /**
         * START and STOP are sent to the MCU at once; any other value, such as HB_ALIVE, is only
         * stored.
         */
        public void setHeartBeat(McuSender.HeartBeat heartBeat) {
            synchronized (HB_LOCK) {
                this.heartBeat = heartBeat;
                if (heartBeat == McuSender.HeartBeat.HB_START || heartBeat == McuSender.HeartBeat.HB_STOP) {
                    mcuSender.CmdHeartbeat(heartBeat);
                }
            }
        }

        /**
         * Any state except HB_STOP counts as alive, so Timer1sProc keeps sending HB_ALIVE after
         * HB_START.
         */
        private boolean isHeartBeatAlive() {
            synchronized (HB_LOCK) {
                return heartBeat != McuSender.HeartBeat.HB_STOP;
            }
        }

        /**
         * The three overloads only wrap the page into a JacMessage.Source and queue it; the flag
         * form is the one used by requestPage.
         */
        public void CmdSource(String page, ExtraData extraData, int flag) {
            try {
                Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page, extraData, flag)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void CmdSource(String page, ExtraData extraData) {
            try {
                Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page, extraData)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void CmdSource(String page) {
            try {
                Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.Source(page)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs once per loop pass, after WaitForSignalObject(100) returns, so the GPIO poll rate
         * follows how often the loop wakes.
         */
        private void Timer100msProc() throws Exception {
            // 非mcu倒车方式
            if (!isMcuBC) {
                bcMonitor.TimerProc();
            }
        }

        /**
         * HB_ALIVE is sent only when the heartbeat was started and pure debug mode is off; the MCU
         * time push also needs a completed clock sync. The standby countdown runs regardless.
         */
        private void Timer1sProc() {

            // 纯调试模式下不发送心跳
            if (!LogDebug.IS_DEBUG_PURE() && isHeartBeatAlive()) {
                mcuSender.CmdHeartbeat(McuSender.HeartBeat.HB_ALIVE);
                if (jacSysTime.isSynced()) {
                    mcuSender.CmdSystemTime();
                }
            }
            TimerStandbyProc();
        }

        /**
         * Reset at the start of every message; true means the message is dropped.
         */
        private boolean bFilter = false;
        /**
         * Added to the AudioManager flags in execVolume together with FLAG_SHOW_UI and
         * FLAG_VIBRATE.
         */
        private static final int FLAG_FROM_KEY = 0x1000;

        /**
         * While power is not on, only power commands, state messages and the display command
         * during sleep with reverse are handled; everything else is dropped, not cached. For
         * example a page request during standby is simply lost.
         */
        private void JacMessageProc(JacMessage msg) throws Exception {
            if (null == msg) {
                return;
            }

            // 待机过程中，过滤大部分其他消息
            bFilter = false;
            if (!jacStateManager.isPowerOn()) {
                bFilter = true;
                if (isPowerMessage(msg.iWhat) || isStateMessage(msg.iWhat) || isSleepBCMessage(msg.iWhat)) {
                    bFilter = false;
                }
            }

            if (bFilter) {
                LOGE(TAG, "JacMessage: " + msg.iWhat + ", system is:" + jacStateManager.getPowerState());
                return;
            }

            LOGE(TAG, "JacMessage: " + msg + " ++");
            switch (msg.iWhat) {
                case MSG_CMD_INIT:
                    execInit();
                    break;
                case MSG_CMD_DEINIT:
                    execDeInit();
                    break;
                case MSG_CMD_SYSTEM_READY:
                    execSystemReady();
                    break;
                case MSG_CMD_STANDBY:
                    execStandby(msg.getBooleanExtra());
                    break;
                case MSG_CMD_SHUTDOWN:
                    execShutDown();
                    break;
                case MSG_CMD_POWER:
                    execPower();
                    break;
                case MSG_CMD_RESETARM:
                    doIOMute(true);
                    setHeartBeat(McuSender.HeartBeat.HB_STOP);
                    mcuSender.CmdArmReSet(DataStore.getResetTimeDelay());
                    break;
                case MSG_CMD_REBOOT:
                    doIOMute(true);
                    setHeartBeat(McuSender.HeartBeat.HB_STOP);
                    mcuSender.CmdArmReboot(DataStore.getRebootDuration());
                    break;
                case MSG_CMD_SOURCE:
                    // 电话、倒车中，缓存动作
                    if (jacStateManager.isPhone()
                            || jacStateManager.isBackCar()) {
                        mActionCache.put(msg.iWhat, JacMessage.Obtain(msg.iWhat, msg.getExtra())); // run() recycles msg
                    } else {
                        // 唤醒背灯
                        if (jacStateManager.isDisplayClose()) {
                            requestDisplay(true);
                        }
                        JacMessage.Source source = msg.getSource();
                        if (null != source) {
                            // A gps request is skipped when navigation is already visible, so its
                            // activity is not launched again.
                            if (source.page.equals("gps") && jacStateManager.isGpsVisable()) {
                                LOGE(TAG, "page:" + source.page + " is foreground!");
                                break;
                            }
                            sourceManager.launcherAppEx(source);
                        } else {
                            // A message without a Source switches to the next source instead of
                            // launching a page.
                            sourceManager.switchSource();
                        }
                    }
                    break;
                case MSG_CMD_DISPLAY:
                    // 背灯开关,check状态是否有变化
                    boolean bDisplay = !jacStateManager.isDisplay(); // 默认取非

                    // 强制显示
                    if (null != msg.getExtra()) {
                        bDisplay = msg.getBooleanExtra();
                    }

                    // Only a real change reaches doDisplay, so repeated requests send no extra MCU
                    // light commands.
                    if (bDisplay != jacStateManager.isDisplay()) {
                        doDisplay(bDisplay);
                    }
                    break;
                case MSG_CMD_IO_MUTE:
                    // 内置功放关闭 & mcu准备好接受消息
                    if (!mbSurge && mbMcuReady) {
                        // 主动设置
                        if (null != msg.getExtra()) {
                            doIOMute(msg.getBooleanExtra());
                        } else {
                            // 按钮开关
                            doIOMute(!jacStateManager.isMute());
                        }
                    } else {
                        LOGE(TAG, "invalid mcu state: surge:" + mbSurge + ", mcu ready:" + mbMcuReady + " cache action!");
                        mActionCache.put(msg.iWhat, JacMessage.Obtain(msg.iWhat, msg.getExtra())); // run() recycles msg
                    }
                    break;
                case MSG_CMD_VOLUME:
                    // A missing direction is ignored; otherwise execVolume receives it, where a
                    // toggle-mute value is first turned into mute or unmute.
                    Integer direction = (Integer) msg.getExtra();
                    if (null != direction) {
                        // 101：静音切换
                        execVolume(direction);
                    }
                    break;
                case MSG_CMD_KEY:
                    // 仿真按钮
                    KeyDef.KeyType key = (KeyDef.KeyType) msg.getExtra();
                    // Only KEY_BT and KEY_ANSWER act; answer opens the dial page only while no
                    // call is active, so it does not change pages mid-call.
                    switch (key) {
                        case KEY_BT: // bt key
                            jacSystem.CmdSource("btdial");
                            break;
                        case KEY_ANSWER: // answer key
                            if (!jacStateManager.isPhone()) {
                                jacSystem.CmdSource("btdial");
                            }
                            break;
                    }
                    break;
                case MSG_CMD_LASTMEMORY:
                    String packageName = msg.getStringExtra();
                    LOGE(TAG, "setLastMemory:" + packageName);
                    // A null package is stored as an empty last source.
                    if (null != packageName) {
                        DataStore.setLastSource(packageName);
                    } else {
                        DataStore.setLastSource("");
                    }
                    break;
                case MSG_CMD_EXEC_CACHE:
                    // Cached messages are collected in key order and the cache is cleared before
                    // MergetoFirst receives them, so a replayed message that gets cached again
                    // lands in the fresh cache.
                    if (!mActionCache.isEmpty()) {
                        Iterator<Map.Entry<JacMessage.eMessage, JacMessage>> it = mActionCache.entrySet().iterator();
                        ArrayList<Object> arrayList = new ArrayList<>(mActionCache.size());
                        while (it.hasNext()) {
                            Map.Entry<JacMessage.eMessage, JacMessage> entry = it.next();
                            arrayList.add(entry.getValue());
                        }
                        mActionCache.clear();
                        jacSystem.MergetoFirst(arrayList);
                    }
                    break;
                case MSG_STATE_MCU_READY:
                    execMcuReady();
                    break;
                case MSG_STATE_SURGE:
                    execSurge(msg.getBooleanExtra());
                    break;
                case MSG_STATE_BACKCAR:
                    execBackCar(msg.getBooleanExtra());
                    break;
                case MSG_STATE_BRAKE:
                    jacStateManager.setBrake(msg.getBooleanExtra());
                    break;
                case MSG_STATE_DISPLAY:
                    jacStateManager.setDisplay(msg.getBooleanExtra());
                    break;
                case MSG_STATE_LAMP:
                    jacStateManager.setLamp(msg.getBooleanExtra());
                    break;
                case MSG_STATE_IO_MUTE:
                    jacStateManager.setMute(msg.getBooleanExtra());
                    break;
                case MSG_STATE_BTCONNECT:
                    // A BT connection change first resets the call state to terminated and then
                    // stores the new BT state.
                    jacStateManager.setPhone(phoneExtraTerminal);
                    jacStateManager.setBtState((JacState.eBTState) msg.getExtra());
                    break;
                case MSG_STATE_PHONE:
                    execPhone(msg);
                    break;
                case MSG_STATE_PACKAGE:
                    sourceManager.notifyTopPackage(msg.getStringExtra());
                    break;
                case MSG_STATE_NAVIGATION:
                    // The string "null" marks that no navigation is visible; the raw string is
                    // also saved in DataStore.
                    jacStateManager.setGpsVisable(!msg.getStringExtra().equals("null")); // 缓存导航的可见性
                    DataStore.setGpsVisible(msg.getStringExtra());
                    break;
            }
            LOGI(TAG, "JacMessage: " + msg.iWhat + " --");
        }

        // 是否是可以从sleep状态唤醒的消息
        private boolean isPowerMessage(JacMessage.eMessage msg) {
            switch (msg) {
                case MSG_CMD_STANDBY: // power on from standby
                case MSG_CMD_SHUTDOWN:
                case MSG_CMD_POWER:
                    return true;
            }
            return false;
        }

        // 是否state消息
        private boolean isStateMessage(JacMessage.eMessage msg) {
            switch (msg) {
                case MSG_STATE_MCU_READY:
                case MSG_STATE_SURGE:
                case MSG_STATE_DEVICE:
                case MSG_STATE_BACKCAR:
                case MSG_STATE_BRAKE:
                case MSG_STATE_DISPLAY:
                case MSG_STATE_LAMP:
                case MSG_STATE_IO_MUTE:
                case MSG_STATE_BTCONNECT:
                case MSG_STATE_PHONE:
                case MSG_STATE_PACKAGE:
                case MSG_STATE_NAVIGATION:
                    return true;
            }
            return false;
        }

        // 睡眠下允许倒车亮灭屏
        private boolean isSleepBCMessage(JacMessage.eMessage msg) {
            if (jacStateManager.isSleep()
                    && jacStateManager.isBackCar()) {
                switch (msg) {
                    case MSG_CMD_DISPLAY:
                        return true;
                }
            }
            return false;
        }

        /**
         * Order matters: the client is initialised, the command bytes are registered and every
         * listener is attached before setMcuParse, so parsed frames always find their listeners.
         */
        private void execMcuInit(Context context) {
            LOGE(TAG, "execMcuInit++");
            mcuClient.Init(context);

            // register
            for (byte cmd : cmds) {
                mcuClient.Register(cmd);
            }

            // McuParse instance
            mcuParse.setKeyListener(keyListener);
            mcuParse.setPowerListener(shutdownListener);
            mcuParse.setSystemTimeListener(jacSysTime);
            mcuParse.setBrakeListener(brakeListener);
            mcuParse.setBackCarListener(backCarListener);
            mcuParse.setLampListener(lampListener);
            mcuParse.setMcuVersionListener(mcuVersionListener);
            mcuParse.setMuteListener(muteListener);

            // start work
            mcuClient.setMcuParse(mcuParse);
            LOGE(TAG, "execMcuInit--");
        }

        private void execMcuDeInit(Context context) {
            // Unregisters the same command bytes before DeInit; any exception is printed and
            // deinit continues.
            try {
                for (byte cmd : cmds) {
                    mcuClient.UnRegister(cmd);
                }
                mcuClient.DeInit(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs its body only once per process because mbFirstRun is static; later MSG_CMD_INIT
         * messages do nothing until execDeInit resets it.
         */
        private void execInit() throws Exception {
            if (mbFirstRun) {
                LOGE(TAG, "execInit: sdk " + Build.VERSION.SDK_INT);
                mbFirstRun = false;
                try {
                    mcuManager.Init(context);

                    sourceManager.runBootService(context);

                    // 刚启动时显示屏幕
                    jacStateManager.setDisplay(true);

                    // 注册监听时钟等
                    jacStateManager.registerJacStateListener(promptManager.asBinder());

                    execMcuInit(context);

                    // mAM is first set here; execVolume and _execPower depend on it, so they rely
                    // on init having run.
                    mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Undoes execInit and execSystemReady, resetting mbFirstRun and mbSystemReady so another
         * instance can initialise again, then stops this thread.
         */
        private void execDeInit() throws Exception {

            execMcuDeInit(context);

            // unbind event
            jacStateManager.unregisterJacStateListener(promptManager.asBinder());

            // 停止所有的广播监听
            jacStateManager.stopObserve();

            if (null != jacMediaSession) {
                jacMediaSession.release();
            }

            mcuManager.DeInit(context);

            mbFirstRun = true;
            mbSystemReady = false;

            jacSystem.exit();
        }

        /**
         * Runs only once while mbSystemReady is false: observers start, audio defaults load,
         * last-source recovery runs on its own thread, then the boot GPIO is written and the MCU
         * is told the ARM side is ready.
         */
        private void execSystemReady() throws Exception {
            if (!mbSystemReady) {
                mbSystemReady = true;

                // 开启广播监听
                jacStateManager.startObserve();

                audioImpl.loadDefault();

                // Recovery runs on a separate thread so its sleeps do not block the message loop.
                Thread threadRecovery = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String naviPath = DataStore.getGpsPath();
                        try {
                            // 等待所有核心服务启动完毕之后，再运行其他服务
                            int iCounter = 0;
                            // Checks at most 9 times with 200 ms sleeps, about 1.8 s, and then
                            // restores the last source whether or not the boot services are done.
                            while (++iCounter < 10 && !sourceManager.runBootServiceComplete()) {
                                LOGI(TAG, "waiting for core service running complete " + iCounter);
                                Thread.sleep(200);
                            }

                            // 恢复掉电前的模式 source
                            sourceManager.launcherLastSource();

                            LOGE(TAG, "navigation is " + naviPath);
                            // 恢复掉电前的模式 navigation
                            if (!naviPath.equals("null")) {
                                // The saved path is read as "package/activity", the first part
                                // being the package and the second the activity.
                                String[] keys = naviPath.split("/");
                                String packageName = keys[0];
                                String activityName = keys[1];
                                // Navigation is launched only after the configured delay,
                                // following the source restore.
                                Thread.sleep(DataStore.getNaviDelay());
                                sourceManager.launcherApp(packageName, activityName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                threadRecovery.setName("threadRecovery");
                threadRecovery.start();

                // 通知 gpio 启动完毕
                mJacNdk.nativeWriteGPIO(GPIO_BOOT_FINISH, GPIO_LOW);

                // 通知系统 回应mcu 就绪状态
                mcuSender.CmdArmReady();
            }
        }

        /**
         * Works only after execInit has set mAM; a caught exception is printed and the volume
         * stays unchanged.
         */
        private void execVolume(int direction) {
            try {
                // 101：静音切换
                if (AudioManager.ADJUST_TOGGLE_MUTE == direction) {
                    // 静音切换，转换为静音或取消静音
                    direction = jacStateManager.isMute() ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
                }

                // 音量调节，发送全部
                mAM.adjustVolume(direction, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE | FLAG_FROM_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // after mcu ready
        private void execMcuReady() throws Exception {
            mbMcuReady = true;

            // 设置心跳
            setHeartBeat(McuSender.HeartBeat.HB_START);

            // update mcu version
            mcuSender.CmdMcuVersion();

            // 非surge状态，外放可用，执行缓存动作
            notifyCache();

            // 取消静音
            setMute(false);
        }

        private void execSurge(boolean bStart) throws Exception {
            // Surge start mutes at once; surge end resets the amplifier for the last source's
            // page, queues an unmute and replays cached actions.
            mbSurge = bStart;
            if (bStart) {
                // 电压跳变，立刻静音
                doIOMute(true);
            } else {
                // 电压跳变结束，重置功放数据
                String lastSource = DataStore.getLastSource();
                LOGE(TAG, "surge end, reset audio:" + lastSource);
                String page = "unknown";
                try {
                    // Only the first path segment of the last source is used to find the page; any
                    // failure leaves the page as "unknown".
                    if (null != lastSource) {
                        String[] keys = lastSource.split("/");
                        page = sourceManager.queryPageName(keys[0], null);
                    }
                } catch (Exception e) {
                }

                // 重置功放
                audioImpl.reset(page);

                // 恢复静音标志
                setMute(false);

                // Deal with exception phone
                notifyCache();
            }
        }

        /**
         * A message without phone data is ignored; otherwise the call state, the audio stream tag,
         * the display and the cache are updated in turn.
         */
        private void execPhone(JacMessage msg) throws Exception {
            lastPhoneExtra = msg.getPhoneExtra();
            if (lastPhoneExtra != null) {
                jacStateManager.setPhone(lastPhoneExtra);

                // notify audio stream tag changed
                audioImpl.onCallActive(jacStateManager.isPhone());

                if (jacStateManager.isPhone()) {
                    // 唤醒背光
                    if (jacStateManager.isDisplayClose()) {
                        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY, true));
                    }
                }
                notifyCache();
            }
        }

        /**
         * The cache is replayed only when neither a call nor reverse is active; otherwise the
         * actions stay cached until the next call or reverse change.
         */
        private void notifyCache() throws Exception {
            // 非通话、非倒车时，执行action cache
            if (!jacStateManager.isBackCar()
                    && !jacStateManager.isPhone()) {
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_EXEC_CACHE));
            }
        }

        /**
         * Tracks the last on/sleep choice for the power key toggle; standby and shutdown set it
         * false too, because they also go through _execPower.
         */
        private boolean mbPowerOn = true;
        /**
         * Set only when this code paused active music, so power-on resumes playback only in that
         * case.
         */
        private boolean mbPaused = false;

        /**
         * Toggles: when on, the power key moves to sleep; from sleep, standby or off it moves to
         * on.
         */
        private void execPower() throws Exception {
            _execPower(!mbPowerOn ? JacState.ePowerState.ePowerOn : JacState.ePowerState.ePowerSleep);
        }

        /**
         * When powering on, the state is set before the play key is simulated, so dispatchKey no
         * longer drops it as a standby key. When powering off, the pause key is simulated before
         * the state changes, for the same reason.
         */
        private void _execPower(JacState.ePowerState ePower) {
            try {
                mbPowerOn = ePower == JacState.ePowerState.ePowerOn;
                if (mbPowerOn) {
                    // data store action allowed。
                    DataStore.Enable();

                    // power on, update system state
                    jacStateManager.setPowerState(ePower);

                    // restore music playing
                    if (mbPaused) {
                        simulateKey(KeyDef.KeyType.KEY_PLAY.nativeInt);
                        mbPaused = false;
                    }

                    // unMute & display
                    doIOMute(false);
                    doDisplay(true);

                } else {
                    // data store action in-allowed。
                    DataStore.Disable();

                    // mute & display
                    doDisplay(false);
                    doIOMute(true);

                    // 音乐正在播放，暂停下来
                    if (mAM.isMusicActive()) {
                        mbPaused = true;
                        simulateKey(KeyDef.KeyType.KEY_PAUSE.nativeInt);
                    }

                    // power off, system into sleep state
                    jacStateManager.setPowerState(ePower);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The reverse state is stored before anything else; during a call the last phone state is
         * re-queued so execPhone runs again under the new reverse state.
         */
        private void execBackCar(boolean bBackCar) throws Exception {
            // 通知倒车状态
            jacStateManager.setBackCar(bBackCar);

            if (jacStateManager.isPhone()) {
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PHONE, lastPhoneExtra));
            }

            // 取消倒车状态，睡眠时关闭屏幕
            if (!bBackCar && jacStateManager.isSleep()) {
                doDisplay(false);
            }

            // notify cache
            notifyCache();
        }

        /**
         * The state is recorded first; muting silences the amplifier before the MCU, and unmuting
         * tells the MCU before the amplifier.
         */
        private void doIOMute(boolean bMute) throws Exception {
            jacStateManager.setMute(bMute);

            if (bMute) {
                audioImpl.setMute(true);
                mcuSender.CmdMute(true);
            } else {
                mcuSender.CmdMute(false);
                audioImpl.setMute(false);
            }
        }

        /**
         * Entering standby uses the same delay for the MCU command and for the shutdown countdown;
         * leaving it stops the countdown and powers fully on.
         */
        private void execStandby(boolean bEntry) {
            if (bEntry) {
                int iDelay = DataStore.getStandbyTimeDelay();

                _execPower(JacState.ePowerState.ePowerStandby);

                mcuSender.CmdStandby(iDelay);
                LOGE(TAG, "cmd entry standby:" + iDelay);

                // start standby timer, power off system by time out
                startStandbyTimer();
            } else {
                // stop standby
                stopStandbyTimer();
                LOGE(TAG, "cmd leave standby");
                _execPower(JacState.ePowerState.ePowerOn);
            }
        }

        /**
         * The heartbeat is stopped first, then the power-off path runs, the system shutdown
         * activity is requested without confirmation, and finally the MCU is sent the shutdown
         * command.
         */
        private void execShutDown() {
            LOGE(TAG, "++execShutDown++");
            setHeartBeat(McuSender.HeartBeat.HB_STOP);
            try {
                _execPower(JacState.ePowerState.ePowerOff);
                jacStateManager.setPowerState(JacState.ePowerState.ePowerOff);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String INTENT_ACTION_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN";
            String INTENT_EXTRA_CONFIRM = "android.intent.extra.KEY_CONFIRM";
            try {
                Intent intent = new Intent(INTENT_ACTION_SHUTDOWN);
                intent.putExtra(INTENT_EXTRA_CONFIRM, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mcuSender.CmdShutDown(30);
            LOGE(TAG, "--execShutDown--");
        }

        /**
         * Turning on enables touch before lighting the screen; turning off reverses the order. The
         * display state is only updated when the queued MSG_STATE_DISPLAY is handled.
         */
        private void doDisplay(boolean bDisplay) {
            if (bDisplay) {
                mJacNdk.nativeDisableTp(0);    // 准备开灯
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_DISPLAY, true));
                mcuSender.CmdLightDisplay(true);
            } else {
                mcuSender.CmdLightDisplay(false);
                mJacNdk.nativeDisableTp(1);    // 准备关灯
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_DISPLAY, false));
            }
        }

        /**
         * Each pass waits up to 100 ms for a signal, drains every queued message, then runs the
         * timers.
         */
        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                // 驻留100ms
                WaitForSignalObject(100);
                try {
                    JacMessage msg = (JacMessage) Pop();
                    while (null != msg) {
                        JacMessageProc(msg);
                        // Messages are recycled right after handling, which is why cached messages
                        // are stored as fresh copies.
                        msg.recycle();
                        msg = (JacMessage) Pop();
                    }

                    // timer
                    if (SystemClock.uptimeMillis() - secondTimer >= SECOND) {
                        // The timer restarts from the current time instead of adding SECOND, so a
                        // late pass delays the following ticks rather than catching them up.
                        secondTimer = SystemClock.uptimeMillis();
                        Timer1sProc();
                    }

                    // 100ms timer
                    Timer100msProc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

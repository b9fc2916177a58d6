/*
 * Routes hardware key events to the client that holds key focus, and otherwise to system commands,
 * media-session keys or injected Android key events. Clients request and abandon focus with binder
 * callbacks kept in a stack, and the entry on top receives keys. Each entry links to its binder's
 * death, so a dead client is removed as if it had abandoned focus. sendKeyEvent only queues a
 * pooled event for the dispatcher thread, which the constructor starts. That thread drains the
 * queue through four stages: the focused client, the JacSystem command table, media keys, and
 * Android injection.
 */
package com.eltenix.key;

import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pools;
import android.view.KeyEvent;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.ExtraData;
import com.eltenix.common.ListThread;
import com.eltenix.common.LogUtils;
import com.eltenix.common.Stack;
import com.eltenix.source.JacMessage;
import com.eltenix.source.SourceMgr;

import java.util.Iterator;

public class KeyManager {

    private final static String TAG = "KeyManager";
    private Context context;
    private EltenixManagerService.JacSystem jacSystem;
    private OnPowerListener mPowerlistener;
    /**
     * Guards stackKeyListener; the OnKeyFocusChange and OnKeyEvent callbacks to clients are made
     * after leaving it, using handlers read while holding it.
     */
    private final Object LOCK_KEYFOCUS = new Object();
    /**
     * The top of this stack holds key focus; the code checks peek for null to handle an empty
     * stack.
     */
    private Stack<KeyFocusDeathHandler> stackKeyListener = new Stack<KeyFocusDeathHandler>();

    /**
     * Entries are matched by this string alone: the manager's toString plus the binder's toString,
     * so the same binder object yields the same id each time, and a null binder yields just the
     * manager part.
     */
    private String getIdForKeyFocusListener(IBinder listener) {
        if (null == listener) {
            return toString();
        }
        return toString() + listener.toString();
    }

    /**
     * Wraps one client binder and records the package name once, at construction.
     */
    protected class KeyFocusDeathHandler implements IBinder.DeathRecipient {
        private IBinder mCb; // To be notified on death of the client
        private String packageName = "";

        KeyFocusDeathHandler(IBinder cb) {
            this.mCb = cb;
            // The name is looked up only when the binder answers a ping; if it doesn't, or the
            // lookup throws, packageName stays the empty string and the exception is only printed.
            if (mCb.pingBinder()) {
                try {
                    packageName = SourceMgr.getProssNameByPid(context, getKeyFocusCallback().getDescriptor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void binderDied() {
            // Removes this client from wherever it sits in the stack; loss and unlink calls inside
            // abandonKeyFocus are skipped because a dead binder fails pingBinder.
            LogUtils.LOGE(TAG, "key focus client died:" + getId());
            try {
                abandonKeyFocus(mCb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void linkDeath() {
            if (mCb != null && mCb.pingBinder()) {
                try {
                    mCb.linkToDeath(this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void unlinkDeath() {
            if (mCb != null && mCb.pingBinder()) {
                try {
                    mCb.unlinkToDeath(this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public IKeyFocusCallback getKeyFocusCallback() {
            return IKeyFocusCallback.Stub.asInterface(mCb);
        }

        public String getId() {
            return getIdForKeyFocusListener(mCb);
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * Returns false when the binder doesn't answer or the remote call throws, so the
         * dispatcher falls through to its later stages instead of treating the key as consumed.
         */
        public boolean OnKeyEvent(int keyCode, int action) {
            if (mCb.pingBinder()) {
                try {
                    return getKeyFocusCallback().OnKeyEvent(keyCode, action);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * requestKeyFocus passes 1 for gain and 0 for loss, and abandonKeyFocus passes 0.
         */
        public void OnKeyFocusChange(int gainOrLossed) {
            if (mCb.pingBinder()) {
                try {
                    getKeyFocusCallback().OnKeyFocusChange(gainOrLossed);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public KeyManager(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
        // The dispatcher runs from construction, so keys sent before any client takes focus still
        // pass through the non-client stages.
        mKeyDispatcher.start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Ends the dispatcher thread when this manager is collected.
        mKeyDispatcher.exit();
    }

    public void setPowerlistener(OnPowerListener listener) {
        mPowerlistener = listener;
    }

    /**
     * Example: with the stack [A on top, B], a request from B removes B from below and pushes it,
     * giving [B, A]; A then gets 0 and B gets 1. A new binder gets a fresh handler that is linked
     * to death before it is pushed.
     */
    public void requestKeyFocus(IBinder binder) throws RemoteException {

        String id = getIdForKeyFocusListener(binder);
        LogUtils.LOGD(TAG, "requestKeyFocus: ++" + id);

        KeyFocusDeathHandler handlerTop = null;
        KeyFocusDeathHandler handlerLost = null;
        synchronized (LOCK_KEYFOCUS) {

            handlerTop = stackKeyListener.peek();
            // move the requester to the top unless it already holds the focus
            if (handlerTop == null || !handlerTop.getId().equals(id)) {
                KeyFocusDeathHandler handler = null;
                Iterator<KeyFocusDeathHandler> iterator = stackKeyListener.iterator();
                while (iterator.hasNext()) {
                    handler = iterator.next();
                    if (handler.getId().equals(id)) {
                        stackKeyListener.remove(iterator);
                        break;
                    }
                    // Reset after each mismatch, so handler is null after the loop exactly when no
                    // entry matched.
                    handler = null;
                }
                if (handler == null) {
                    handler = new KeyFocusDeathHandler(binder);
                    handler.linkDeath();
                }
                // insert current to top
                stackKeyListener.push(handler);
                // Kept so the old holder can be told of its loss outside the lock; it is null when
                // the stack was empty, so the first requester only gets a gain.
                handlerLost = handlerTop; // backup current handlerTop
                handlerTop = handler;
            } else {
                // In this branch handlerTop is still the current holder, so the code below sends
                // it gain (1) again, with no loss callback to anyone.
                LogUtils.LOGE(TAG, "requestKeyFocus: has been requested. " + handlerTop.getPackageName());
            }
        }

        // Callbacks run outside the lock so a slow client call doesn't block other focus changes
        // or the dispatcher's peek.
        if (handlerLost != null) {
            handlerLost.OnKeyFocusChange(0);
            LogUtils.LOGE(TAG, "loss key focus: " + handlerLost.getPackageName());
        }

        if (handlerTop != null) {
            handlerTop.OnKeyFocusChange(1);
            LogUtils.LOGE(TAG, "gain key focus: " + handlerTop.getPackageName());
        }
        LogUtils.LOGD(TAG, "requestKeyFocus:--" + id);
    }

    /**
     * Pops the entry when it is on top, and otherwise searches and removes it. The entry that
     * becomes the new top gets no gain callback here; it simply starts receiving keys.
     */
    public void abandonKeyFocus(IBinder binder) throws RemoteException {
        String id = getIdForKeyFocusListener(binder);
        LogUtils.LOGD(TAG, "abandonKeyFocus: ++" + id);
        KeyFocusDeathHandler handler = null;
        synchronized (LOCK_KEYFOCUS) {
            handler = stackKeyListener.peek();
            if (handler != null) {
                if (!handler.getId().equals(id)) {
                    Iterator<KeyFocusDeathHandler> iterator = stackKeyListener.iterator();
                    while (iterator.hasNext()) {
                        handler = iterator.next();
                        if (handler.getId().equals(id)) {
                            iterator.remove();
                            break;
                        }
                        // Ends as null when no id matches; handler is also null on an empty stack.
                        // In both cases abandoning is a no-op apart from logging.
                        handler = null;
                    }
                } else {
                    stackKeyListener.pop();
                }
            }
        }
        if (handler != null) {
            LogUtils.LOGE(TAG, "abandonKeyFocus: " + handler.getPackageName());
            // Loss is reported before unlinking, so the death link is dropped only for an entry
            // that is already out of the stack.
            handler.OnKeyFocusChange(0);
            handler.unlinkDeath();
        }
        LogUtils.LOGD(TAG, "abandonKeyFocus: --" + id);
    }

    public boolean sendKeyEvent(KeyDef.KeyType key, KeyDef.KeyAction action) throws RemoteException {
        // The result means the event was queued, not handled. It is false only if the dispatcher
        // is null or the push throws.
        boolean bRet = false;
        try {
            if(mKeyDispatcher != null){
                mKeyDispatcher.Push(JacKeyEvent.obtain(key, action));
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Pooled key/action pair. Each obtain should be matched by exactly one recycle, which the
     * dispatcher does after the last stage.
     */
    public static class JacKeyEvent {
        KeyDef.KeyType keyType;
        KeyDef.KeyAction keyAction;

        private JacKeyEvent(KeyDef.KeyType key, KeyDef.KeyAction action) {
            keyType = key;
            keyAction = action;
        }

        /**
         * Holds at most 10 released events; releases beyond that are discarded, and obtain
         * allocates whenever the pool is empty.
         */
        private static final Pools.SynchronizedPool<JacKeyEvent> sPool = new Pools.SynchronizedPool<JacKeyEvent>(
                10);

        public static JacKeyEvent obtain(KeyDef.KeyType key) {
            // A single-argument obtain defaults to KEY_ACTION_UP, the action that every stage
            // handles.
            return obtain(key, KeyDef.KeyAction.KEY_ACTION_UP);
        }

        public static JacKeyEvent obtain(KeyDef.KeyType key, KeyDef.KeyAction action) {

            JacKeyEvent jackeyEvent = sPool.acquire();
            if (jackeyEvent != null) {
                jackeyEvent.keyType = key;
                jackeyEvent.keyAction = action;
            } else {
                jackeyEvent = new JacKeyEvent(key, action);
            }
            return jackeyEvent;
        }

        public void recycle() {
            sPool.release(this);
        }
    }

    private ListThread mKeyDispatcher = new ListThread("KeyDispatcher") {

        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                // Waits on the thread's signal with 1000L as the timeout argument, then drains
                // every queued event until Pop returns null.
                WaitForSignalObject(1000L);

                // An exception in any stage ends the current drain without recycling that event,
                // and the outer loop goes back to waiting.
                try {
                    JacKeyEvent key = (JacKeyEvent) Pop();
                    while (key != null) {

                        boolean bExecute = false;
                        KeyFocusDeathHandler handler = null;
                        // 1.dispatch to top
                        synchronized (LOCK_KEYFOCUS) {
                            // Only the read of the top entry is locked; the remote OnKeyEvent call
                            // below runs without the lock.
                            handler = stackKeyListener.peek();
                        }

                        LogUtils.LOGD(TAG, "dispatch key:" + key.keyType + " action:" + key.keyAction);

                        if (handler != null) {
                            bExecute = handler.OnKeyEvent(key.keyType.nativeInt,
                                    key.keyAction.nativeInt);
                            if (bExecute) {
                                LogUtils.LOGD(TAG, "key:" + key.keyType + " has been handled by "
                                        + handler.getPackageName());
                            }
                        }
                        // 2. dispatch to JacSystem
                        if (!bExecute && key.keyAction == KeyDef.KeyAction.KEY_ACTION_UP) {
                            // Only key-up actions reach the JacSystem table, so a down event the
                            // client didn't consume skips to stage 4.
                            bExecute = handleByJacSystem(key.keyType);
                            if (bExecute) {
                                LogUtils.LOGD(TAG, "key:" + key.keyType + " has been handled by JacSystem");
                            }
                        }

                        // 3. media action
                        if (!bExecute && isMediaKey(key.keyType) && key.keyAction == KeyDef.KeyAction.KEY_ACTION_UP) {
                            // Also limited to key-up actions; dispatchMediaKey itself sends a full
                            // down-and-up pair.
                            bExecute = dispatchMediaKey(key.keyType);
                        }

                        // 4. other action
                        if (!bExecute) {
                            // Example: KEY_VOL_INC with KEY_ACTION_DOWN_DURATION skips stages 2
                            // and 3 because it is not an up action, then passes
                            // isDurationSupportKey, and dispatch2Android pushes a volume raise.
                            // Any other action that is neither up nor down-duration is dropped
                            // here.
                            if (key.keyAction == KeyDef.KeyAction.KEY_ACTION_UP) {
                                dispatch2Android(key.keyType);
                            } else if (key.keyAction == KeyDef.KeyAction.KEY_ACTION_DOWN_DURATION) {
                                if (isDurationSupportKey(key.keyType)) {
                                    dispatch2Android(key.keyType);
                                }
                            }

                        }
                        // Each event goes back to the pool only after all stages, and then the
                        // next one is popped.
                        key.recycle();
                        key = (JacKeyEvent) Pop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns true for every key listed in the table, including KEY_POWER when no listener is
        // set. It returns false for ANSWER, HANGUP and unlisted keys.
        private boolean handleByJacSystem(KeyDef.KeyType keyType) throws Exception {
            boolean bExcuted = true;
            switch (keyType) {
                case KEY_POWER:
                    if (mPowerlistener != null) {
                        mPowerlistener.OnPowerKey();
                    }
                    break;
                case KEY_MODE: {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE));
                }
                    break;
                case KEY_DISP_CLK:
                    // Each source command is a name plus optional ExtraData; BAND, FM and AM share
                    // the "fm" source and differ only in the "device" value.
                    jacSystem.CmdSource("home",new ExtraData().put("device", "clock"));
                    break;
                case KEY_BAND: {
                    jacSystem.CmdSource("fm", new ExtraData().put("device", "band"));
                }
                    break;
                case KEY_FM: {
                    jacSystem.CmdSource("fm", new ExtraData().put("device", "fm"));
                }
                    break;
                case KEY_AM: {
                    jacSystem.CmdSource("fm", new ExtraData().put("device", "am"));
                }
                    break;
                case KEY_SETTING:
                    jacSystem.CmdSource("setting");
                    break;
                case KEY_BGLIGHT: {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY));
                }
                    break;
                case KEY_PHOTO:
                    jacSystem.CmdSource("image");
                    break;
                case KEY_GPS:
                    jacSystem.CmdSource("gps");
                    break;
                case KEY_AUDIO:
                    jacSystem.CmdSource("music");
                    break;
                case KEY_VIDEO:
                    jacSystem.CmdSource("video");
                    break;
                case KEY_BT: {
                    jacSystem.Push(
                            JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_KEY, keyType));
                }
                    break;
                case KEY_BTMUSIC:
                    jacSystem.CmdSource("a2dp");
                    break;
                case KEY_SYSINFO: {
                    jacSystem.CmdSource("sysinfo");
                }
                    break;
                case KEY_ANSWER:
                case KEY_HANGUP: {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_KEY, keyType));
                    // Returning false lets the event continue, but neither key is a media key nor
                    // mapped in dispatch2Android, so after this push nothing further happens.
                    bExcuted = false;
                }
                    break;
                case KEY_EQ:
                    jacSystem.CmdSource("eq");
                    break;
                case KEY_AUX:
                    jacSystem.CmdSource("avin");
                    break;
                case KEY_SPEECH:
                    jacSystem.CmdSource("speech");
                    break;
                case KEY_TV:
                    jacSystem.CmdSource("dtv");
                    break;
                case KEY_DVR:
                    jacSystem.CmdSource("dvr");
                    break;
                case KEY_DVD:
                    jacSystem.CmdSource("dvd");
                    break;
                case KEY_LINK:
                    jacSystem.CmdSource("elink");
                    break;
                case KEY_MENU:
                    jacSystem.CmdSource("app");
                    break;
                default:
                    bExcuted = false;
                    break;
            }
            return bExcuted;
        }

        // keyCode 0 is KEYCODE_UNKNOWN and stands for "no mapping". The dispatcher only calls this
        // for keys that isMediaKey accepts, and all of those are mapped here.
        private boolean dispatchMediaKey(KeyDef.KeyType keyType) {
            int keyCode = 0;
            LogUtils.LOGD(TAG, "dispatch key to media session:" + keyType);
            switch (keyType) {
                case KEY_PPAUSE:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
                case KEY_PLAY:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    break;
                case KEY_PAUSE:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case KEY_NEXT:
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case KEY_PREV:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                case KEY_FB:
                    keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                    break;
                case KEY_FF:
                    keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    break;
                default:
                    break;
            }

            if (keyCode != 0) {
                sendMediaKeyDownUp(keyCode);
                return true;
            }

            return false;
        }

        // Used to inject key events; sendKeyDownUpSync sends a down and an up and blocks the
        // dispatcher thread until they are delivered.
        Instrumentation inst = new Instrumentation();

        // Volume and mute keys become MSG_CMD_VOLUME messages to JacSystem and leave keyCode at 0,
        // so only HOME, BACK and LIST are injected.
        private void dispatch2Android(KeyDef.KeyType keyType) throws Exception {
            int keyCode = 0;
            LogUtils.LOGD(TAG, "dispatch key to android system:" + keyType);
            switch (keyType) {
                case KEY_HOME:
                    keyCode = KeyEvent.KEYCODE_HOME;
                    break;
                case KEY_BACK:
                    keyCode = KeyEvent.KEYCODE_BACK;
                    break;
                case KEY_LIST://tab
                    keyCode = KeyEvent.KEYCODE_TAB;
                    break;
                case KEY_VOL_INC:
                    handleVolumeAction(AudioManager.ADJUST_RAISE);
                    break;
                case KEY_VOL_DEC:
                    handleVolumeAction(AudioManager.ADJUST_LOWER);
                    break;
                case KEY_MUTE:
                    handleVolumeAction(AudioManager.ADJUST_TOGGLE_MUTE);
                    break;
                default:
                    break;
            }

            if (keyCode != 0) {
                inst.sendKeyDownUpSync(keyCode);
            }
        }
    };

    private AudioManager audioManager;

    /**
     * Fetches the service lazily on first use; sendMediaKeyDownUp is the only caller.
     */
    private void getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private void handleVolumeAction(int direction) {
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_VOLUME, direction));
    }

    /**
     * Builds new down and up KeyEvents on each call. A failure on either dispatch is only printed,
     * yet dispatchMediaKey still reports the key as handled.
     */
    private void sendMediaKeyDownUp(int keyCode) {
        getAudioManager();
        try {
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly the seven keys that dispatchMediaKey maps, so stage 3 never gets an unmapped
     * key.
     */
    public boolean isMediaKey(KeyDef.KeyType keyType) {
        switch (keyType) {
            case KEY_PPAUSE:
            case KEY_PLAY:
            case KEY_PAUSE:
            case KEY_NEXT:
            case KEY_PREV:
            case KEY_FB:
            case KEY_FF:
                return true;
        }
        return false;
    }

    public boolean isBackCarFilterKey(KeyDef.KeyType keyType) {
        switch (keyType) {
            case KEY_VOL_DEC:
            case KEY_VOL_INC:
                break;
        }
        return true;
    }

    /**
     * Returns false for power, BT, answer, hangup and the three volume/mute keys, and true for
     * every other key.
     */
    public boolean isPhoneFilterKey(KeyDef.KeyType keyType) {
        switch (keyType) {
            case KEY_POWER:
            case KEY_BT:
            case KEY_ANSWER:
            case KEY_HANGUP:

            case KEY_VOL_INC:
            case KEY_VOL_DEC:
            case KEY_MUTE:
                return false;
        }
        return true;
    }

    /**
     * Returns false only for POWER, PLAY and PAUSE; KEY_PPAUSE is not in the list, so it returns
     * true.
     */
    public boolean isSleepFilterKey(KeyDef.KeyType keyType) {
        switch (keyType) {
            case KEY_POWER:
            case KEY_PLAY:
            case KEY_PAUSE:
                return false;
        }
        return true;
    }

    /**
     * Decides which held-key (down-duration) events stage 4 forwards; only the two volume-step
     * keys qualify.
     */
    public boolean isDurationSupportKey(KeyDef.KeyType keyType) {
        switch (keyType) {
            case KEY_VOL_INC:
            case KEY_VOL_DEC:
                return true;
        }
        return false;
    }

    /**
     * Invoked on the dispatcher thread when a KEY_POWER up event is not consumed by the focused
     * client.
     */
    public interface OnPowerListener {
        void OnPowerKey();
    }
}

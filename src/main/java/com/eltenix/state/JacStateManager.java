/*
 * Holds the system state and reports changes to remote listeners. Each setter changes one field
 * and broadcasts the whole state only when the value really differs, dropping any listener whose
 * call fails. A listener gets the current state as soon as it registers, so it need not wait for
 * the next change. startObserve registers a receiver for the com.eltenix.action broadcasts and
 * hands each one to JacSystem as a message rather than changing state here; stopObserve undoes
 * this and may be followed by another startObserve.
 */
package com.eltenix.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.LogUtils;
import com.eltenix.source.JacMessage;

import java.util.Objects;

/**
 * Holds the system state, tells every change to the registered IJacStateListeners, and turns the
 * com.eltenix.action.* broadcasts into JacSystem messages.
 */
public class JacStateManager {
    private static final String TAG = "JacStateManager";
    public static final String ACTION_PHONE_STATE = "com.eltenix.action.PHONE_STATE";
    public static final String ACTION_BT_STATE = "com.eltenix.action.BT_STATE";
    public static final String ACTION_TOP_PACKAGE = "com.eltenix.action.TOP_PACKAGE";
    public static final String ACTION_NAVIGATION = "com.eltenix.action.NAVIGATION";
    public static final String ACTION_RESET_ARM = "com.eltenix.action.RESET_ARM";
    public static final String ACTION_REBOOT = "com.eltenix.action.REBOOT";
    private Context context;
    private EltenixManagerService.JacSystem jacSystem;
    /**
     * One object for the whole service life, which the setters change in place and notifyChanged
     * sends as it stands.
     */
    private final JacState state = new JacState();
    /**
     * RemoteCallbackList keys listeners by binder and drops a listener on its own when its process
     * dies.
     */
    private final RemoteCallbackList<IJacStateListener> listeners = new RemoteCallbackList<>();
    private BroadcastReceiver receiver;

    public JacStateManager(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
    }

    public boolean isPowerOn() {
        return state.power == JacState.ePowerState.ePowerOn;
    }

    public boolean isSleep() {
        return state.power == JacState.ePowerState.ePowerSleep;
    }

    public boolean isStandby() {
        return state.power == JacState.ePowerState.ePowerStandby;
    }

    public boolean isShutDown() {
        return state.power == JacState.ePowerState.ePowerOff;
    }

    public JacState.ePowerState getPowerState() {
        return state.power;
    }

    public boolean isDisplay() {
        return state.display;
    }

    public boolean isDisplayClose() {
        return !state.display;
    }

    public boolean isBackCar() {
        return state.backCar;
    }

    public boolean isMute() {
        return state.mute;
    }

    /**
     * Any call state other than eCall_Terminated counts, so incoming, outgoing and active calls
     * all report true.
     */
    public boolean isPhone() {
        return state.callState != JacState.eCallState.eCall_Terminated;
    }

    public boolean isGpsVisable() {
        return state.gpsVisible;
    }

    public void setPowerState(JacState.ePowerState power) {
        // The compare comes first so that repeating a value, such as setting ePowerOn twice, sends
        // no notification; every setter below follows the same rule.
        if (state.power != power) {
            state.power = power;
            notifyChanged();
        }
    }

    public void setDisplay(boolean bDisplay) {
        if (state.display != bDisplay) {
            state.display = bDisplay;
            notifyChanged();
        }
    }

    public void setBackCar(boolean bBackCar) {
        if (state.backCar != bBackCar) {
            state.backCar = bBackCar;
            notifyChanged();
        }
    }

    public void setBrake(boolean bBrake) {
        if (state.brake != bBrake) {
            state.brake = bBrake;
            notifyChanged();
        }
    }

    public void setLamp(boolean bLamp) {
        if (state.lamp != bLamp) {
            state.lamp = bLamp;
            notifyChanged();
        }
    }

    public void setMute(boolean bMute) {
        if (state.mute != bMute) {
            state.mute = bMute;
            notifyChanged();
        }
    }

    public void setPhone(JacMessage.PhoneExtra phone) {
        // A change in either field triggers the notification, and Objects.equals lets a null
        // number compare without throwing.
        if (state.callState != phone.callState || !Objects.equals(state.callNumber, phone.callNumber)) {
            state.callState = phone.callState;
            state.callNumber = phone.callNumber;
            notifyChanged();
        }
    }

    public void setBtState(JacState.eBTState btState) {
        if (state.btState != btState) {
            state.btState = btState;
            notifyChanged();
        }
    }

    public void setGpsVisable(boolean bVisible) {
        if (state.gpsVisible != bVisible) {
            state.gpsVisible = bVisible;
            notifyChanged();
        }
    }

    /**
     * synchronized because RemoteCallbackList allows one broadcast at a time; a second
     * beginBroadcast before finishBroadcast throws IllegalStateException.
     */
    private synchronized void notifyChanged() {
        LogUtils.LOGI(TAG, "state changed: " + state);
        int count = listeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IJacStateListener listener = listeners.getBroadcastItem(i);
            try {
                listener.onJacStateChanged(state);
            } catch (RemoteException e) {
                LogUtils.LOGE(TAG, "drop dead listener: " + e);
                // Unregistering inside the loop is allowed because beginBroadcast took a snapshot,
                // so the index range stays valid.
                listeners.unregister(listener);
            }
        }
        // Must follow every beginBroadcast, or the next broadcast fails.
        listeners.finishBroadcast();
    }

    /**
     * A new listener is told the current state at once.
     */
    public boolean registerJacStateListener(IBinder binder) {
        IJacStateListener listener = IJacStateListener.Stub.asInterface(binder);
        // register returns false when the binder is already dead.
        if (!listeners.register(listener)) {
            return false;
        }
        try {
            // The first report goes only to the new listener, not to the others.
            listener.onJacStateChanged(state);
        } catch (RemoteException e) {
            // A listener that fails on its first report is removed, and the registration reports
            // failure.
            listeners.unregister(listener);
            return false;
        }
        return true;
    }

    public boolean unregisterJacStateListener(IBinder binder) {
        // RemoteCallbackList matches by binder, so a fresh wrapper from asInterface still finds
        // the registered listener.
        return listeners.unregister(IJacStateListener.Stub.asInterface(binder));
    }

    public void startObserve() {
        // A second call while observing does nothing, so at most one receiver is registered.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.LOGI(TAG, "onReceive: " + intent + " " + intent.getExtras());
                try {
                    // A missing action, a missing extra or an unknown enum name throws here, and
                    // the catch below logs it and drops that one broadcast.
                    switch (intent.getAction()) {
                        case ACTION_PHONE_STATE:
                            // The "state" extra must be an eCallState name such as
                            // "eCall_Incoming"; "number" is passed on as it is.
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PHONE, new JacMessage.PhoneExtra(
                                    JacState.eCallState.valueOf(intent.getStringExtra("state")), intent.getStringExtra("number"))));
                            break;
                        case ACTION_BT_STATE:
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BTCONNECT,
                                    JacState.eBTState.valueOf(intent.getStringExtra("state"))));
                            break;
                        case ACTION_TOP_PACKAGE:
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PACKAGE, intent.getStringExtra("package")));
                            break;
                        case ACTION_NAVIGATION:
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_NAVIGATION, intent.getStringExtra("path")));
                            break;
                        case ACTION_RESET_ARM:
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_RESETARM));
                            break;
                        case ACTION_REBOOT:
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_REBOOT));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PHONE_STATE);
        filter.addAction(ACTION_BT_STATE);
        filter.addAction(ACTION_TOP_PACKAGE);
        filter.addAction(ACTION_NAVIGATION);
        filter.addAction(ACTION_RESET_ARM);
        filter.addAction(ACTION_REBOOT);
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public void stopObserve() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that startObserve can register again.
            receiver = null;
        }
    }
}

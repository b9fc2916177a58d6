/*
 * Keeps the latest JacState from the listener callback and checks it on each request. A request
 * goes to every registered IPromptListener and succeeds if any of them returns true. Until the
 * first state arrives, state is null and nothing is refused.
 */
package com.eltenix.prompt;

import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.eltenix.common.ExtraData;
import com.eltenix.common.LogUtils;
import com.eltenix.state.IJacStateListener;
import com.eltenix.state.JacState;

/**
 * Hands prompt requests to the registered prompt clients while the system is on and not in
 * backcar; it hears the state as a state listener.
 */
public class PromptManager extends IJacStateListener.Stub {
    private static final String TAG = "PromptManager";
    private final RemoteCallbackList<IPromptListener> prompts = new RemoteCallbackList<>();
    private JacState state;

    @Override
    public void onJacStateChanged(JacState state) {
        this.state = state;
    }

    public boolean registerPrompt(IBinder binder) {
        return prompts.register(IPromptListener.Stub.asInterface(binder));
    }

    public boolean unregisterPrompt(IBinder binder) {
        return prompts.unregister(IPromptListener.Stub.asInterface(binder));
    }

    /**
     * @return whether a client took the prompt
     */
    public synchronized boolean requestPrompt(int type, int param, ExtraData extraData) {
        if (state != null && (state.power != JacState.ePowerState.ePowerOn || state.backCar)) {
            LogUtils.LOGW(TAG, "prompt " + type + " refused, state: " + state);
            return false;
        }
        boolean bTaken = false;
        // synchronized keeps two requests from broadcasting at once, since RemoteCallbackList
        // allows only one broadcast in progress.
        int count = prompts.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IPromptListener listener = prompts.getBroadcastItem(i);
            try {
                // |= keeps calling the remaining clients after one has taken the prompt.
                bTaken |= listener.onPrompt(type, param, extraData);
            } catch (RemoteException e) {
                LogUtils.LOGE(TAG, "drop dead prompt client: " + e);
                // A client whose call fails is removed, so later requests skip it.
                prompts.unregister(listener);
            }
        }
        prompts.finishBroadcast();
        return bTaken;
    }
}

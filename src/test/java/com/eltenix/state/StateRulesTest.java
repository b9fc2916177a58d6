/*
 * Unit checks of the state rules without the service. JacStateManager notifies its listeners,
 * drops one that throws DeadObjectException, and reports sleep after ePowerSleep. PromptManager
 * grants a prompt only when a listener takes it and the state it was given allows it.
 */
package com.eltenix.state;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.eltenix.common.ExtraData;
import com.eltenix.prompt.IPromptListener;
import com.eltenix.prompt.PromptManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {

    @Test
    public void listenersHearChangesOnlyAndADeadOneIsDropped() {
        JacStateManager manager = new JacStateManager(RuntimeEnvironment.getApplication(), null);
        // One-element arrays serve as counters that the anonymous listeners can change.
        int[] live = {0};
        int[] dying = {0};
        IJacStateListener liveListener = new IJacStateListener.Stub() {
            @Override
            public void onJacStateChanged(JacState state) {
                live[0]++;
            }
        };
        IJacStateListener dyingListener = new IJacStateListener.Stub() {
            @Override
            public void onJacStateChanged(JacState state) throws RemoteException {
                // Throws on its second call, as a binder whose process has died would.
                if (++dying[0] > 1) {
                    throw new DeadObjectException();
                }
            }
        };
        assertTrue(manager.registerJacStateListener(liveListener.asBinder()));
        assertTrue(manager.registerJacStateListener(dyingListener.asBinder()));
        manager.setLamp(true);
        manager.setLamp(true);
        manager.setPowerState(JacState.ePowerState.ePowerSleep);
        // live ends at 3 and dying at 2: after throwing on its second call, dying gets no later
        // calls.
        assertEquals(3, live[0]);
        assertEquals(2, dying[0]);
        // false because the listener that threw is no longer registered.
        assertFalse(manager.unregisterJacStateListener(dyingListener.asBinder()));
        assertTrue(manager.isSleep());
    }

    @Test
    public void promptNeedsATakerAndThePowerOnWithoutBackcar() {
        PromptManager prompts = new PromptManager();
        JacState state = new JacState();
        // A fresh JacState with its defaults and no prompt listener yet, so the first request is
        // refused.
        prompts.onJacStateChanged(state);
        assertFalse(prompts.requestPrompt(1, 0, null));
        boolean[] take = {false};
        prompts.registerPrompt(new IPromptListener.Stub() {
            @Override
            public boolean onPrompt(int type, int param, ExtraData extraData) {
                return take[0];
            }
        }.asBinder());
        // A listener that declines also makes requestPrompt return false.
        assertFalse(prompts.requestPrompt(1, 0, null));
        take[0] = true;
        assertTrue(prompts.requestPrompt(1, 0, null));
        // Changing power on the same JacState object, with no new onJacStateChanged call, is
        // enough for the next request to be refused in ePowerStandby.
        state.power = JacState.ePowerState.ePowerStandby;
        assertFalse(prompts.requestPrompt(1, 0, null));
    }
}

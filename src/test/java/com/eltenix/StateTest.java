/*
 * Drives the service against a McuPeer and follows the state its registered listener is told, as
 * strings of display, backcar and call state. It checks display changes, both requested and
 * touch-driven, and that prompts are refused while backcar is on and reach the prompt listener
 * otherwise. It also checks how an incoming call wakes the display and holds back a key and a page
 * request until the call ends. Finally, navigation, ARM reset and reboot broadcasts must show up
 * in DataStore or as MCU frames.
 */
package com.eltenix;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.eltenix.common.ExtraData;
import com.eltenix.common.SystemProperty;
import com.eltenix.data.DataStore;
import com.eltenix.prompt.IPromptListener;
import com.eltenix.state.IJacStateListener;
import com.eltenix.state.JacState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.eltenix.EltenixServiceTest.nextActivity;
import static com.eltenix.EltenixServiceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * State listeners, broadcasts and prompts through the service as it is joined.
 */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();

    /**
     * Takes states in order and discards every one that doesn't match, so awaits must follow the
     * order in which states are told. It gives up once 5 s pass with no new state.
     */
    private void await(String state) throws InterruptedException {
        String s;
        while ((s = states.poll(5, TimeUnit.SECONDS)) != null) {
            if (s.equals(state)) {
                return;
            }
        }
        throw new AssertionError("state " + state + " never told");
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersBroadcastsAndPrompts() throws Exception {
        try (McuPeer mcu = new McuPeer()) {
            SystemProperty.set("persist.eltenix.uartport", mcu.armPath);
            EltenixService service = Robolectric.buildService(EltenixService.class).create().get();
            IEltenixManager manager = IEltenixManager.Stub.asInterface(service.onBind(null));
            manager.registerPage("fm", "com.radio", "com.radio.Fm", true, true);
            mcu.expect(0x05);
            mcu.send(0x05);
            // Here the handshake is followed by 0x20 with [1]; frames of other commands sent
            // before it are passed over by expect.
            mcu.expect(0x20, 1);

            // Each notification becomes one string of display, backcar and call state, the form
            // that await matches.
            manager.registerJacStateListener(new IJacStateListener.Stub() {
                @Override
                public void onJacStateChanged(JacState state) {
                    states.add("display:" + state.display + " backcar:" + state.backCar + " call:" + state.callState);
                }
            });
            manager.requestDisplay(false);
            // With no call yet, the call state reads eCall_Terminated.
            await("display:false backcar:false call:eCall_Terminated");
            manager.requestDisplay(true);
            await("display:true backcar:false call:eCall_Terminated");
            manager.requestDisplay(false);
            await("display:false backcar:false call:eCall_Terminated");
            manager.handleGlobalKey(300, KeyEvent.ACTION_UP); // a touch wakes the display
            await("display:true backcar:false call:eCall_Terminated");

            // prompts: none while backcar is on
            BlockingQueue<String> prompts = new LinkedBlockingQueue<>();
            manager.registerPrompt(new IPromptListener.Stub() {
                @Override
                public boolean onPrompt(int type, int param, ExtraData extraData) {
                    prompts.add(type + " " + param + " " + extraData);
                    return true;
                }
            });
            // 0x0A with [1] from the MCU sets backcar. While it is set, requestPrompt returns
            // false and the listener gets nothing, as the assertNull below confirms.
            mcu.send(0x0A, 1);
            await("display:true backcar:true call:eCall_Terminated");
            assertFalse(manager.requestPrompt(1, 2, null));
            mcu.send(0x0A, 0);
            await("display:true backcar:false call:eCall_Terminated");
            // With backcar off the prompt reaches the listener, which accepts, so requestPrompt
            // returns true; ExtraData prints as {text=hello}.
            assertTrue(manager.requestPrompt(3, 7, new ExtraData().put("text", "hello")));
            assertEquals("3 7 {text=hello}", prompts.poll());
            assertNull(prompts.poll());

            // a call: the display is woken, a source key is held back, a page request waits for its end
            manager.requestDisplay(false);
            await("display:false backcar:false call:eCall_Terminated");
            // An incoming call is told twice: first with the display still off, then with it
            // woken.
            broadcast(new Intent("com.eltenix.action.PHONE_STATE").putExtra("state", "eCall_Incoming").putExtra("number", "123"));
            await("display:false backcar:false call:eCall_Incoming");
            await("display:true backcar:false call:eCall_Incoming");
            // The FM key, code 18, is refused during the call.
            assertFalse(manager.sendKeyEvent(18, 0));
            manager.requestPage("fm", Intent.FLAG_ACTIVITY_NEW_TASK, null);
            // The page request made during the call starts nothing yet; the end of the call starts
            // it.
            assertNull(nextActivity());
            broadcast(new Intent("com.eltenix.action.PHONE_STATE").putExtra("state", "eCall_Terminated"));
            assertEquals("com.radio.Fm", nextActivity().getComponent().getClassName());

            broadcast(new Intent("com.eltenix.action.NAVIGATION").putExtra("path", "com.navi/com.navi.Map"));
            // The NAVIGATION broadcast's path becomes DataStore's gps path; polled until it does.
            waitUntil(() -> DataStore.getGpsPath().equals("com.navi/com.navi.Map"));

            broadcast(new Intent("com.eltenix.action.RESET_ARM"));
            // ARM reset goes out as 0x08 with [0, 3], and reboot as 0x0D with [0, 5].
            mcu.expect(0x08, 0, 3);
            broadcast(new Intent("com.eltenix.action.REBOOT"));
            mcu.expect(0x0D, 0, 5);
        }
    }
}

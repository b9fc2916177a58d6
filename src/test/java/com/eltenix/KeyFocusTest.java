/*
 * Checks the key focus stack through the service's binder. Each client logs its focus changes and
 * keys into one shared queue, so the test reads them in the order they happened. Focus events are
 * polled without a wait, which passes only if they arrive during the request or abandon call. Keys
 * are polled with a timeout because they arrive later. Once nobody holds focus, a key falls
 * through to the service's own handling.
 */
package com.eltenix;

import android.os.Process;

import com.eltenix.key.IKeyFocusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.eltenix.EltenixServiceTest.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Key focus: the holder gets the keys first; the one it took focus from is told.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFocusTest {

    /**
     * OnKeyEvent returns true, marking each key as handled so the service takes no action of its
     * own; getDescriptor gives this process's pid.
     */
    private static IKeyFocusCallback client(String name, BlockingQueue<String> events) {
        return new IKeyFocusCallback.Stub() {
            @Override
            public boolean OnKeyEvent(int keyCode, int action) {
                events.add(name + " key " + keyCode + " " + action);
                return true;
            }

            @Override
            public void OnKeyFocusChange(int gainOrLossed) {
                events.add(name + " focus " + gainOrLossed);
            }

            @Override
            public int getDescriptor() {
                return Process.myPid();
            }
        };
    }

    @Test
    public void theFocusHolderTakesTheKeys() throws Exception {
        EltenixService service = Robolectric.buildService(EltenixService.class).create().get();
        IEltenixManager manager = IEltenixManager.Stub.asInterface(service.onBind(null));
        manager.registerPage("fm", "com.radio", "com.radio.Fm", true, true);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        IKeyFocusCallback a = client("a", events);
        IKeyFocusCallback b = client("b", events);

        manager.requestKeyFocus(a.asBinder());
        assertEquals("a focus 1", events.poll());
        manager.requestKeyFocus(b.asBinder());
        // Taking focus tells the old holder 0 before the new holder gets 1.
        assertEquals("a focus 0", events.poll());
        assertEquals("b focus 1", events.poll());
        manager.sendKeyEvent(18, 0);
        assertEquals("b key 18 0", events.poll(5, TimeUnit.SECONDS));
        // With b handling key 18, no activity starts; this null costs nextActivity's full
        // five-second poll.
        assertNull(nextActivity());

        manager.abandonKeyFocus(b.asBinder());
        assertEquals("b focus 0", events.poll());
        manager.sendKeyEvent(18, 0);
        // Focus went back to a when b abandoned it, without a being told, since no "a focus 1"
        // event sits ahead in the queue.
        assertEquals("a key 18 0", events.poll(5, TimeUnit.SECONDS));
        manager.abandonKeyFocus(a.asBinder());
        assertEquals("a focus 0", events.poll());
        manager.sendKeyEvent(18, 0);
        // With no holder left, key 18 starts com.radio.Fm, the only registered page.
        assertEquals("com.radio.Fm", nextActivity().getComponent().getClassName());
    }
}

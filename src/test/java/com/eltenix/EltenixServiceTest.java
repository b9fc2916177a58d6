/*
 * Runs the whole service against a fake MCU on a pty, whose path goes into
 * persist.eltenix.uartport. One scenario runs in a fixed order: the startup handshake, time sync,
 * key frames, an app McuClient with monopoly, the media controller, and power-off into shutdown.
 * Each step relies on the state the one before it left, so steps cannot be reordered or run alone.
 * nextActivity and waitUntil poll because the service works on its own threads.
 */
package com.eltenix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.eltenix.common.SystemProperty;
import com.eltenix.mcu.McuClient;
import com.eltenix.media.JacMediaCotroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service as EltenixService starts it, over the serial path to an MCU on a pty.
 */
@RunWith(RobolectricTestRunner.class)
public class EltenixServiceTest {

    /**
     * Polls up to 100 times at 50 ms, about five seconds, for the next started activity, and
     * returns null if none came, so a null result costs the full wait.
     */
    static Intent nextActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Uses the same five-second poll, then checks once more inside assertTrue, so a timeout fails
     * as an assertion.
     */
    static void waitUntil(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    @Test
    public void startsAndServesTheMcuLink() throws Exception {
        // try-with-resources closes the peer even when an assertion fails.
        try (McuPeer mcu = new McuPeer()) {
            SystemProperty.set("persist.eltenix.uartport", mcu.armPath);
            SystemProperty.set("persist.eltenix.standbydelay", "2");
            EltenixService service = Robolectric.buildService(EltenixService.class).create().get();
            IEltenixManager manager = IEltenixManager.Stub.asInterface(service.onBind(null));
            manager.registerPage("music", "com.music", "com.music.Main", true, true);
            manager.registerPage("fm", "com.radio", "com.radio.Fm", true, true);

            // arm ready once the system is ready; a mute asked before the MCU's feedback waits for it
            mcu.expect(0x05);
            manager.setMute(true);
            mcu.send(0x05);
            mcu.expect(0x20, 1);
            mcu.expect(0x1F);
            mcu.expect(0x0C, 1);
            mcu.expect(0x0C, 0);
            // the MCU's time is taken, then the system time goes back every second with the heartbeat
            assertArrayEquals(new int[]{2}, McuPeer.data(mcu.tick(0x20)));
            mcu.send(0x07, 24, 3, 15, 10, 20, 30);
            mcu.tick(0x07);

            // a corrupted KEY_FM frame is skipped, the KEY_MODE frame after it still parsed
            byte[] bad = McuPeer.frame(0x00, 1, true, 18, 0);
            // Bumping the last byte breaks the checksum, so Protocol.isValidPacket rejects this
            // frame while the frame after it still starts at the right place.
            bad[bad.length - 1]++;
            mcu.write(bad);
            mcu.send(0x00, 5, 0);
            // music is the first registered source page, which switchSource picks when it finds no
            // current source.
            assertEquals("com.music", nextActivity().getComponent().getPackageName());

            // an app's own McuClient
            BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            McuClient app = new McuClient("app");
            app.Init(service);
            // The listener records the command and the first data byte, so the assert below checks
            // both.
            app.setMcuDataListener((cmd, data, len, mask) -> got.add(new byte[]{cmd, data[0]}));
            assertTrue(app.Register((byte) 0x0B));
            mcu.send(0x0B, 1);
            assertArrayEquals(new byte[]{0x0B, 1}, got.poll(5, TimeUnit.SECONDS));
            assertTrue(app.Send2Mcu((byte) 0x40, new byte[]{7}, (byte) 1));
            mcu.expect(0x40, 7);
            // in monopoly only its commands reach the MCU
            app.EntryMonopolize(new byte[]{0x40});
            app.Send2Mcu((byte) 0x41, new byte[]{1}, (byte) 1);
            // A null from next is taken as proof that 0x41 never reached the MCU while another
            // client holds monopoly.
            assertNull(mcu.next(0x41, 500));
            app.LeaveMonopolize();
            app.Send2Mcu((byte) 0x41, new byte[]{2}, (byte) 1);
            // After LeaveMonopolize the same command goes through again.
            mcu.expect(0x41, 2);

            // the media controller
            JacMediaCotroller media = new JacMediaCotroller(service);
            media.requestMusic();
            assertEquals("com.music.Main", nextActivity().getComponent().getClassName());
            AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            media.requestPlay();
            // Waits until two media key events have been dispatched before reading the first.
            waitUntil(() -> shadowOf(am).getDispatchedMediaKeyEvents().size() == 2);
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());

            // power off puts the service in standby and tells the MCU; the standby delay ends in shutdown
            mcu.send(0x02, 0);
            mcu.expect(0x03, 0, 2);
            // In standby the service refuses key events, so sendKeyEvent returns false.
            assertTrue(!manager.sendKeyEvent(5, 0));
            assertArrayEquals(new int[]{0, 30}, McuPeer.data(mcu.tick(0x06)));
            // Shutdown shows up as a started activity with the request-shutdown action, which
            // nextActivity's poll catches.
            assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", nextActivity().getAction());
        }
    }
}

/*
 * Drives the whole service against a McuPeer through its binder interface. After the MCU handshake
 * it checks that page requests and key events start the right activities, and that audio focus
 * sets the last source and the stream type. It also checks that volumes stay within the stream's
 * bounds, and that mute, a surge and a call reach the MCU or the stream type.
 */
package com.eltenix;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.eltenix.common.ExtraData;
import com.eltenix.common.SystemProperty;
import com.eltenix.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eltenix.EltenixServiceTest.nextActivity;
import static com.eltenix.EltenixServiceTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pages, sources and audio through the service as it is joined.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceAudioTest {

    @Test
    public void pagesSourcesAndAudio() throws Exception {
        // Closing the peer at the end stops socat and removes its ptys.
        try (McuPeer mcu = new McuPeer()) {
            // Set before the service is built, so the service created next is pointed at the
            // peer's end.
            SystemProperty.set("persist.eltenix.uartport", mcu.armPath);
            EltenixService service = Robolectric.buildService(EltenixService.class).create().get();
            // The binder from onBind is wrapped as the AIDL interface, so calls take the same path
            // a client's would.
            IEltenixManager manager = IEltenixManager.Stub.asInterface(service.onBind(null));
            AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            manager.registerPage("fm", "com.radio", "com.radio.Fm", true, true);
            manager.registerPage("music", "com.music", "com.music.Main", true, true);
            manager.registerPage("navi", "com.navi", "com.navi.Map", false, false);
            // Handshake: the service sends 0x05 and the peer answers with 0x05. The service then
            // sends 0x0C with [0], the command that setMute(true) below sends with [1].
            mcu.expect(0x05);
            mcu.send(0x05);
            mcu.expect(0x0C, 0);

            // a page with its flag and extras; an unknown page starts nothing
            manager.requestPage("dvd", Intent.FLAG_ACTIVITY_NEW_TASK, null);
            manager.requestPage("fm", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, new ExtraData().put("device", "band"));
            // dvd was never registered, so the first activity started must already be the fm one,
            // with its flags and extras passed through unchanged.
            Intent fm = nextActivity();
            assertEquals("com.radio.Fm", fm.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, fm.getFlags());
            assertEquals("band", fm.getStringExtra("device"));

            // FM key; the mode key goes on from the top source page, wrapping
            manager.sendKeyEvent(18, 0);
            assertEquals("fm", nextActivity().getStringExtra("device"));
            // Each pair is the package the broadcast reports on top and the class the mode key,
            // code 5, must start next. From music it wraps back to radio, and navi, registered
            // with false, false, is never chosen.
            for (String[] topAndNext : new String[][]{{"com.radio", "com.music.Main"}, {"com.music", "com.radio.Fm"}}) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.eltenix.action.TOP_PACKAGE").putExtra("package", topAndNext[0]));
                // Runs the broadcast's receivers on the main looper before the key is sent.
                shadowOf(Looper.getMainLooper()).idle();
                manager.sendKeyEvent(5, 0);
                assertEquals(topAndNext[1], nextActivity().getComponent().getClassName());
            }

            // the audio focus of a media page is the last source; of another page it is not
            manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, AudioManager.STREAM_MUSIC, "com.music", null);
            // Polled rather than asserted at once; the value is read from the static DataStore.
            waitUntil(() -> "com.music/com.music.Main".equals(DataStore.getLastSource()));
            manager.notifyAudioFocus(AudioManager.AUDIOFOCUS_GAIN, AudioManager.STREAM_ALARM, "com.navi", null);
            // navi's focus moves the stream type to STREAM_ALARM, while the last source stays
            // music, as checked after mute.
            assertEquals(AudioManager.STREAM_ALARM, manager.getStreamType());

            // volumes within bounds
            int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            assertEquals(am.getStreamMinVolume(AudioManager.STREAM_MUSIC), manager.getStreamMinVolume(AudioManager.STREAM_MUSIC));
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, max + 5);
            assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE);
            assertEquals(max, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER);
            assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME);
            assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
            manager.sendKeyEvent(6, 0); // the volume key goes to AudioManager.adjustVolume

            // mute reaches the focus stream and the MCU
            manager.setMute(true);
            // Mute sends 0x0C with [1] and mutes STREAM_ALARM, the stream that took focus last.
            mcu.expect(0x0C, 1);
            assertTrue(am.isStreamMute(AudioManager.STREAM_ALARM));
            assertEquals("com.music/com.music.Main", DataStore.getLastSource());

            // a surge mutes; its end unmutes
            mcu.send(0x04, 1);
            mcu.expect(0x0C, 1);
            mcu.send(0x04, 0);
            mcu.expect(0x0C, 0);

            // the call stream during a call
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.eltenix.action.PHONE_STATE").putExtra("state", "eCall_Active"));
            // Idling runs the PHONE_STATE receiver; the stream type is then polled until it is
            // STREAM_VOICE_CALL.
            shadowOf(Looper.getMainLooper()).idle();
            waitUntil(() -> manager.getStreamType() == AudioManager.STREAM_VOICE_CALL);
        }
    }
}

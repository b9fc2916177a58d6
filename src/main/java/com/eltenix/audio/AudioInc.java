/*
 * Maps Android audio stream constants to an enum and back.
 */
package com.eltenix.audio;

import android.media.AudioManager;

public class AudioInc {

    public enum JacAudioStream {
        STREAM_VOICE_CALL(AudioManager.STREAM_VOICE_CALL),
        STREAM_SYSTEM(AudioManager.STREAM_SYSTEM),
        STREAM_RING(AudioManager.STREAM_RING),
        STREAM_MUSIC(AudioManager.STREAM_MUSIC),
        STREAM_ALARM(AudioManager.STREAM_ALARM),
        STREAM_NOTIFICATION(AudioManager.STREAM_NOTIFICATION),
        ;

        public int nativeInt;

        JacAudioStream(int stream) {
            this.nativeInt = stream;
        }

        /**
         * A value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
         */
        public static JacAudioStream nativeToType(int nativeint) {
            // Indexes by declaration position, which matches nativeInt because the constants are
            // declared in AudioManager's order 0 to 5; for example 3 gives STREAM_MUSIC.
            return values()[nativeint];
        }
    }
}

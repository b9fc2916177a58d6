/*
 * Tracks the current stream from audio focus and call events, and changes volumes through
 * AudioManager, clamping each new index to the stream's range. setMute and reset act on the focus
 * stream even during a call, while getStreamType reports the call stream then.
 */
package com.eltenix.audio;

import android.content.Context;
import android.media.AudioManager;

import com.eltenix.common.LogUtils;

/**
 * Volumes and mute over AudioManager, and the stream in use: the audio focus stream, or the call
 * stream during a call.
 */
public class AudioImpl extends IAudioImpl.Stub {
    private static final String TAG = "AudioImpl";
    private AudioManager mAM;
    private int mStream = AudioManager.STREAM_MUSIC;
    private String mPage;
    private boolean mbCallActive = false;

    public AudioImpl(Context context) {
        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only a full AUDIOFOCUS_GAIN changes the stream and page; transient or loss hints leave them
     * as they were.
     */
    public void onAudioFocus(int durationHint, int stream, String page) {
        if (durationHint == AudioManager.AUDIOFOCUS_GAIN) {
            mStream = stream;
            mPage = page;
            LogUtils.LOGI(TAG, "audio focus: page " + page + " stream " + stream);
        }
    }

    public void onCallActive(boolean bActive) {
        mbCallActive = bActive;
    }

    @Override
    public int getStreamType() {
        // The call stream wins only while mbCallActive is true; mStream is kept and comes back
        // once the call ends.
        return mbCallActive ? AudioManager.STREAM_VOICE_CALL : mStream;
    }

    /**
     * Raise or lower by one within the stream's bounds; other adjust values change no index.
     */
    public boolean adjustStreamVolume(AudioInc.JacAudioStream stream, int adjust) {
        int index = getStreamVolume(stream);
        if (adjust == AudioManager.ADJUST_RAISE) {
            index++;
        } else if (adjust == AudioManager.ADJUST_LOWER) {
            index--;
        } else {
            return false;
        }
        // Example: index 15 with maximum 15, raised, gives 16; setStreamVolume clamps it back to
        // 15 and still returns true.
        return setStreamVolume(stream, index);
    }

    public boolean setStreamVolume(AudioInc.JacAudioStream stream, int index) {
        index = Math.max(getStreamMinVolume(stream), Math.min(getStreamMaxVolume(stream), index));
        // FLAG_SHOW_UI makes the system show its volume panel for this change.
        mAM.setStreamVolume(stream.nativeInt, index, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    public int getStreamMaxVolume(AudioInc.JacAudioStream stream) {
        return mAM.getStreamMaxVolume(stream.nativeInt);
    }

    public int getStreamMinVolume(AudioInc.JacAudioStream stream) {
        return mAM.getStreamMinVolume(stream.nativeInt);
    }

    public int getStreamVolume(AudioInc.JacAudioStream stream) {
        return mAM.getStreamVolume(stream.nativeInt);
    }

    public void setMute(boolean bMute) {
        mAM.adjustStreamVolume(mStream, bMute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public void loadDefault() {
        mbCallActive = false;
        // Call and focus state are reset before unmuting, so the unmute lands on STREAM_MUSIC.
        mStream = AudioManager.STREAM_MUSIC;
        setMute(false);
    }

    /**
     * After a surge: the page is current again and its stream's volume is applied again.
     */
    public void reset(String page) {
        mPage = page;
        // Writes the stream's current index back to itself with no flags, so no volume panel
        // appears.
        mAM.setStreamVolume(mStream, mAM.getStreamVolume(mStream), 0);
        LogUtils.LOGI(TAG, "reset: page " + mPage + " stream " + mStream);
    }
}

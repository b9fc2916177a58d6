/*
 * Wraps one MediaSession. It is created inactive, active() turns it on, and after release() it
 * must not be used again.
 */
package com.eltenix.source;

import android.content.Context;
import android.media.session.MediaSession;

/**
 * The service's media session, so that media keys have a session.
 */
public class JacMediaSession {
    private MediaSession mediaSession;

    public JacMediaSession(Context context) {
        mediaSession = new MediaSession(context, "JacMediaSession");
    }

    public void active() {
        mediaSession.setActive(true);
    }

    public void release() {
        mediaSession.release();
    }
}

package com.eltenix.audio;

interface IAudioImpl {
    int getStreamType();
}

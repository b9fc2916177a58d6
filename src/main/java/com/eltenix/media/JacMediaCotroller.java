package com.eltenix.media;

import android.annotation.SuppressLint;
import android.content.Context;

import com.eltenix.EltenixServer;
import com.eltenix.key.KeyDef;

/**
 * Forwards media requests to the eltenix_manager service, either as a page name to open or as a
 * simulated key code.
 */
public class JacMediaCotroller {
    EltenixServer eltenixServer;

    /**
     * The service name is not one of the Context constants, so the lint check is suppressed; the
     * result is cast straight to EltenixServer.
     */
    @SuppressLint("WrongConstant")
    public JacMediaCotroller(Context c) {
        eltenixServer = (EltenixServer) c.getSystemService("eltenix_manager");
    }

    public void requestMusic() {
        eltenixServer.requestPage("music");
    }

    public void requestVideo() {
        eltenixServer.requestPage("video");
    }

    public void requestFm() {
        eltenixServer.requestPage("fm");
    }

    public void requestAvin() {
        eltenixServer.requestPage("avin");
    }

    /**
     * The navigation page is requested by the name gps.
     */
    public void requestNavi() {
        eltenixServer.requestPage("gps");
    }

    public void requestA2dp() {
        eltenixServer.requestPage("a2dp");
    }

    public void requestPlay() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_PLAY.nativeInt);
    }

    public void requestPause() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_PAUSE.nativeInt);
    }

    public void requestPPause() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_PPAUSE.nativeInt);
    }

    public void requestPrev() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_PREV.nativeInt);
    }

    public void requestNext() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_NEXT.nativeInt);
    }

    public void requestSeek(int seekTime) {

    }

    public void requestSelect(int index) {

    }

    public void requestRandom() {

    }

    public void requestShuffle(int shuffle_mode) {

    }

    public void requestFavour(boolean isFovour) {

    }

    public void requestScan() {
        eltenixServer.simulateKey(KeyDef.KeyType.KEY_SCAN.nativeInt);
    }

    public void requestPreview() {

    }

    public void requestMediaFilter(String filterStr) {

    }
}

package com.eltenix.key;

interface IKeyFocusCallback {
    boolean OnKeyEvent(int keyCode, int action);
    void OnKeyFocusChange(int gainOrLossed);
    int getDescriptor();
}

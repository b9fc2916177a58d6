package com.eltenix.state;

import com.eltenix.state.JacState;

interface IJacStateListener {
    void onJacStateChanged(in JacState state);
}

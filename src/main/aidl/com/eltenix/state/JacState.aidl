package com.eltenix.state;

parcelable JacState;

/*
 * A parcelable snapshot of power, display, backCar, brake, lamp, mute, GPS visibility, call and
 * Bluetooth state. It is sent whole to the state listeners. Enums cross the parcel as their names
 * and are read back with valueOf. So the Parcel constructor and writeToParcel must keep the same
 * field order, and renaming a constant breaks reading a value written under the old name.
 */
package com.eltenix.state;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system state told to the state listeners.
 */
public class JacState implements Parcelable {

    public enum ePowerState {
        ePowerOn,
        ePowerSleep,
        ePowerStandby,
        ePowerOff,
    }

    public enum eCallState {
        eCall_Terminated,
        eCall_Incoming,
        eCall_Outgoing,
        eCall_Active,
    }

    public enum eBTState {
        eBT_Disconnected,
        eBT_Connecting,
        eBT_Connected,
    }

    /**
     * A fresh state is powered on with no call and Bluetooth disconnected, and every boolean flag
     * starts false.
     */
    public ePowerState power = ePowerState.ePowerOn;
    public boolean display;
    public boolean backCar;
    public boolean brake;
    public boolean lamp;
    public boolean mute;
    public boolean gpsVisible;
    public eCallState callState = eCallState.eCall_Terminated;
    public String callNumber = "";
    public eBTState btState = eBTState.eBT_Disconnected;

    public JacState() {
    }

    protected JacState(Parcel in) {
        // Reads must follow writeToParcel's order exactly; a name that is not in the enum makes
        // valueOf throw IllegalArgumentException.
        power = ePowerState.valueOf(in.readString());
        display = in.readBoolean();
        backCar = in.readBoolean();
        brake = in.readBoolean();
        lamp = in.readBoolean();
        mute = in.readBoolean();
        gpsVisible = in.readBoolean();
        callState = eCallState.valueOf(in.readString());
        callNumber = in.readString();
        btState = eBTState.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(power.name());
        dest.writeBoolean(display);
        dest.writeBoolean(backCar);
        dest.writeBoolean(brake);
        dest.writeBoolean(lamp);
        dest.writeBoolean(mute);
        dest.writeBoolean(gpsVisible);
        dest.writeString(callState.name());
        dest.writeString(callNumber);
        dest.writeString(btState.name());
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, hence 0.
        return 0;
    }

    @Override
    public String toString() {
        return "power:" + power + ", display:" + display + ", backCar:" + backCar + ", brake:" + brake
                + ", lamp:" + lamp + ", mute:" + mute + ", gpsVisible:" + gpsVisible
                + ", call:" + callState + " " + callNumber + ", bt:" + btState;
    }

    public static final Creator<JacState> CREATOR = new Creator<JacState>() {
        @Override
        public JacState createFromParcel(Parcel in) {
            return new JacState(in);
        }

        @Override
        public JacState[] newArray(int size) {
            return new JacState[size];
        }
    };
}

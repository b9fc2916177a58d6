/*
 * Parcelable holder of a Bundle of string extras. writeToParcel writes the bundle, and the Parcel
 * constructor reads it back with ExtraData's class loader.
 */
package com.eltenix.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * String extras handed with a page or prompt request.
 */
public class ExtraData implements Parcelable {
    private Bundle bundle = new Bundle();

    public ExtraData() {
    }

    protected ExtraData(Parcel in) {
        bundle = in.readBundle(getClass().getClassLoader());
    }

    public ExtraData put(String key, String value) {
        bundle.putString(key, value);
        // Returns this so puts can be chained; a repeated key replaces the earlier value.
        return this;
    }

    public Bundle getBundle() {
        // The live bundle, not a copy: changes made through it change this object.
        return bundle;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The separator is added once the builder holds more than the opening brace, giving
            // for example {a=1, b=2}.
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(bundle.getString(key));
        }
        return sb.append('}').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<ExtraData> CREATOR = new Creator<ExtraData>() {
        @Override
        public ExtraData createFromParcel(Parcel in) {
            return new ExtraData(in);
        }

        @Override
        public ExtraData[] newArray(int size) {
            return new ExtraData[size];
        }
    };
}

// Stand-in for com.google.android.gms.maps.model.CircleOptions from Google Play services Maps. This
// is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable, so it can travel in fragment arguments. Defaults as on the real class. */
public final class CircleOptions implements Parcelable {

    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    int fillColor;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** In screen pixels. */
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(center != null ? 1 : 0);
        if (center != null) {
            center.writeToParcel(out, flags);
        }
        out.writeDouble(radius);
        out.writeFloat(strokeWidth);
        out.writeInt(strokeColor);
        out.writeInt(fillColor);
    }

    public static final Creator<CircleOptions> CREATOR = new Creator<CircleOptions>() {
        @Override
        public CircleOptions createFromParcel(Parcel in) {
            CircleOptions options = new CircleOptions();
            options.center = in.readInt() != 0 ? LatLng.CREATOR.createFromParcel(in) : null;
            options.radius = in.readDouble();
            options.strokeWidth = in.readFloat();
            options.strokeColor = in.readInt();
            options.fillColor = in.readInt();
            return options;
        }

        @Override
        public CircleOptions[] newArray(int size) {
            return new CircleOptions[size];
        }
    };
}

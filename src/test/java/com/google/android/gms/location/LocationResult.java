package com.google.android.gms.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvebex.gms.SafeParcel;

/** The app's own LocationResult, as the location client library ships it: SP{1: typed list [Location]}. */
public class LocationResult implements Parcelable {
    public final Location last;

    LocationResult(Location last) { this.last = last; }

    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        @Override public LocationResult createFromParcel(Parcel p) {
            p.setDataPosition(SafeParcel.readObject(p).get(1).start + 8);   // past the count and the element size
            return new LocationResult(Location.CREATOR.createFromParcel(p));
        }
        @Override public LocationResult[] newArray(int n) { return new LocationResult[n]; }
    };

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel p, int flags) { last.writeToParcel(p, flags); }
}

package services;

import android.os.Parcel;

public final class ParcelParseException extends RuntimeException {
    public ParcelParseException(String str, Parcel parcel) {
        // The message includes the parcel's position and size to help find where parsing failed.
        super(str + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}

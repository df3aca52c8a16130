package services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder argument coding: a typed value is preceded by an int that is 0 for null.
 */
public final class ParcelCodec {
    public static <T> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
        // The marker int is always read, so a null value still uses up the four bytes writeTyped
        // wrote for it.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeTyped(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        // Any non-zero marker means present; readTyped only tests for 0.
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}

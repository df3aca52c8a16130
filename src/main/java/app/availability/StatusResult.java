package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

import services.ParcelWriter;

/**
 * A name (field 1) and a code (field 2), in the order ResultCreator reads them.
 */
public final class StatusResult implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<StatusResult> CREATOR = new ResultCreator();

    private final String name;
    private final int code;

    StatusResult(String name, int code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeString(parcel, 1, this.name, false);
        ParcelWriter.writeInt(parcel, 2, this.code);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}

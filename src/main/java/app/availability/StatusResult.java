/*
 * Sends a name and an integer code across Binder as a safe-parcel object with numbered fields.
 */
package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A name (field 1) and a code (field 2), written for ResultCreator to read back.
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
        // Zero: the written content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // finishObjectHeader fills in the header's length from this start position, so the two
        // calls must enclose every field write.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.name, false);
        SafeParcelWriter.writeInt(parcel, 2, this.code);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

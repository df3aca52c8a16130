/*
 * Parcelable carrier of one Status, written and read as SafeParcel field 1; CREATOR walks the
 * fields by their headers, so unknown ones are skipped and a missing status comes back as null.
 */
package services;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The status of a fused location request (field 1).
 */
public final class FusedLocationResult implements Parcelable {
    public static final Parcelable.Creator<FusedLocationResult> CREATOR = new Parcelable.Creator<FusedLocationResult>() {
        @Override
        public FusedLocationResult createFromParcel(Parcel parcel) {
            // Returns the position just past this object, which bounds the loop below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            Status status = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                // The low 16 bits of a field header hold its field number; a second field 1
                // overwrites the first.
                if ((0xffff & header) == 1) {
                    status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Throws if the reads ended anywhere but exactly at the object's end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new FusedLocationResult(status);
        }

        @Override
        public FusedLocationResult[] newArray(int size) {
            return new FusedLocationResult[size];
        }
    };

    private final Status status;

    FusedLocationResult(Status status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // A null status is omitted, so it round-trips through CREATOR as null.
        SafeParcelWriter.writeParcelable(parcel, 1, this.status, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

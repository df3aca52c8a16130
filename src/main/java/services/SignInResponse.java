/*
 * Reply of a sign-in call, kept as two immutable fields and coded in the SafeParcel layout: an
 * object header that records where the object ends, then fields that each start with an int header
 * whose low 16 bits give the field id. The CREATOR reads fields in any order up to that end and
 * skips ids it does not know. writeToParcel writes field 1 and then field 2 between opening and
 * closing the header.
 */
package services;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * What the sign-in service answers: a version (field 1) and the connection result (field 2).
 */
public final class SignInResponse implements Parcelable {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new Parcelable.Creator<SignInResponse>() {
        @Override
        public SignInResponse createFromParcel(Parcel parcel) {
            // validateObjectHeader reads the object header and returns the absolute position where
            // this object's data ends, so the loop below stops there and anything after it in the
            // parcel is left for the caller.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Values kept when the parcel lacks the field: version 0 and a null result.
            int versionCode = 0;
            ConnectionResult connectionResult = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                // The upper bits of the header are left to the reader calls, which use them to
                // find the field's length.
                int field = 0xffff & header;
                if (field == 1) {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                } else if (field == 2) {
                    connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                } else {
                    // Skipping unknown ids lets a writer that adds fields still be read here.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Fails unless reading stopped exactly at the recorded end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new SignInResponse(versionCode, connectionResult);
        }

        @Override
        public SignInResponse[] newArray(int size) {
            return new SignInResponse[size];
        }
    };

    private final int versionCode;
    private final ConnectionResult connectionResult;

    SignInResponse(int versionCode, ConnectionResult connectionResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The header is opened before the fields and finished after them, because finishing
        // records the length of what was written since start.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // The false argument omits the field when the result is null, and the reader above then
        // leaves the result null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

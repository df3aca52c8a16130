/*
 * Rebuilds an AuthResult from a safe-parcel. The object header gives the end position, and each
 * field header is then read in turn. Field 1 is the version code, field 2 the result code and
 * field 3 an Intent; any other id is skipped. A field that never appears keeps its default of 0 or
 * null.
 */
package services;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        int versionCode = 0;
        int resultCode = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id.
            int field = 0xffff & header;
            if (field == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (field == 2) {
                resultCode = SafeParcelReader.readInt(parcel, header);
            } else if (field != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            }
        }
        // Checks that reading stopped at the end position the object header gave.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AuthResult(versionCode, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed as AuthResult so the array matches the objects createFromParcel returns.
        return new AuthResult[size];
    }
}

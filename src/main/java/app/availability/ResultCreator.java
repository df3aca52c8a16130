/*
 * Rebuilds a StatusResult from a safe-parcel: the object header gives the end position, and fields
 * are read until the parcel reaches it.
 */
package app.availability;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int code = 0;
        String name = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of each header are the field id: 1 is the name, 2 is the code, and
            // any other field is skipped. Absent fields leave the name null and the code 0.
            int fieldId = 0xFFFF & header;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    code = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                name = SafeParcelReader.createString(parcel, header);
            }
        }

        // Checks that reading stopped exactly at the end position the header gave.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StatusResult(name, code);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResult[size];
    }
}

package app.availability;

import android.os.Parcel;
import android.os.Parcelable;
import v0.ParcelReader;

public final class ResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int intField = 0;
        String stringField = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldId = 0xFFFF & header;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipField(parcel, header);
                } else {
                    intField = ParcelReader.readIntField(parcel, header);
                }
            } else {
                stringField = ParcelReader.readStringField(parcel, header);
            }
        }

        ParcelReader.checkEnd(parcel, end);
        return new StatusResult(stringField, intField);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResult[size];
    }
}

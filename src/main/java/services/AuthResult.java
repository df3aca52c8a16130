package services;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account sign-in result: fields 1 to 3 in the order AuthResultCreator reads them.
 */
public final class AuthResult implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<AuthResult> CREATOR = new AuthResultCreator();

    private final int versionCode;
    private final int resultCode;
    private final Intent intent;

    AuthResult(int versionCode, int resultCode, Intent intent) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeInt(parcel, 2, this.resultCode);
        ParcelWriter.writeParcelable(parcel, 3, this.intent, flags, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}

/*
 * Parcelable sign-in result in the SafeParcel layout: a header whose length is filled in after the
 * fields, then each value tagged with its field number.
 */
package services;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Account sign-in result, written as fields 1 (version), 2 (result code) and 3 (intent) for AuthResultCreator.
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
        // beginObjectHeader returns the position whose length finishObjectHeader patches, so the
        // two must bracket every field write.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeInt(parcel, 2, this.resultCode);
        // With the last argument false, a null intent is left out rather than written as null.
        SafeParcelWriter.writeParcelable(parcel, 3, this.intent, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

/*
 * Parcelable change to the device-orientation requests, written in the SafeParcel layout with
 * field 1 the operation, 2 the request, and 3 and 4 the listener and fused callback binders.
 */
package services;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * One change to the device-orientation requests; operation 2 removes the listener.
 */
public final class DeviceRequest implements Parcelable {
    private final int operation;
    private final Parcelable request;
    private final IBinder listener;
    private final IBinder fusedCallback;

    public DeviceRequest(int operation, Parcelable request, IBinder listener, IBinder fusedCallback) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.fusedCallback = fusedCallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.operation);
        SafeParcelWriter.writeParcelable(parcel, 2, this.request, flags, false);
        // A null request or binder is omitted from the parcel rather than written as null, since
        // each write passes false.
        SafeParcelWriter.writeIBinder(parcel, 3, this.listener, false);
        SafeParcelWriter.writeIBinder(parcel, 4, this.fusedCallback, false);
        // Writes the length counted from start, letting a reader skip the whole object.
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

/*
 * Parcelable change to the location requests, written in the SafeParcel layout as six numbered
 * fields: operation, request params, listener binder, pending intent, callback binder and fused
 * callback binder. The two factories build removals, operation 2 with no params, each putting its
 * transport in the field of its kind.
 */
package services;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * One change to the location requests: operation 1 registers, 2 removes what the given binders
 * registered.
 */
public final class LocationRequestUpdate implements Parcelable {
    private final int operation;
    private final LocationRequestParams params;
    private final IBinder listener;
    private final PendingIntent pendingIntent;
    private final IBinder callback;
    private final IBinder fusedCallback;

    public LocationRequestUpdate(int operation, LocationRequestParams params, IBinder listener, PendingIntent pendingIntent, IBinder callback, IBinder fusedCallback) {
        this.operation = operation;
        this.params = params;
        this.listener = listener;
        this.pendingIntent = pendingIntent;
        this.callback = callback;
        this.fusedCallback = fusedCallback;
    }

    /**
     * asBinder returns the transport itself, so a removal needs the same transport object that was
     * registered; the transport must not be null, while a null callback just leaves field 6 out.
     */
    public static LocationRequestUpdate forListenerRemoval(ListenerTransport transport, FusedLocationCallback callback) {
        return new LocationRequestUpdate(2, null, transport.asBinder(), null, null, callback != null ? callback.asBinder() : null);
    }

    public static LocationRequestUpdate forCallbackRemoval(CallbackTransport transport, FusedLocationCallback callback) {
        // Unlike forListenerRemoval, the transport goes to field 5 and field 3 stays empty.
        return new LocationRequestUpdate(2, null, null, null, transport.asBinder(), callback != null ? callback.asBinder() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.operation);
        // Null values are omitted, so a removal's parcel holds only field 1, the transport's
        // binder and any fused callback.
        SafeParcelWriter.writeParcelable(parcel, 2, this.params, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.listener, false);
        SafeParcelWriter.writeParcelable(parcel, 4, this.pendingIntent, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 5, this.callback, false);
        SafeParcelWriter.writeIBinder(parcel, 6, this.fusedCallback, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}

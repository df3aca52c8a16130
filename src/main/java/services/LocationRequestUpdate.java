package services;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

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

    public static LocationRequestUpdate forListenerRemoval(ListenerTransport transport, FusedLocationCallback callback) {
        return new LocationRequestUpdate(2, null, transport.asBinder(), null, null, callback != null ? callback.asBinder() : null);
    }

    public static LocationRequestUpdate forCallbackRemoval(CallbackTransport transport, FusedLocationCallback callback) {
        return new LocationRequestUpdate(2, null, null, null, transport.asBinder(), callback != null ? callback.asBinder() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.operation);
        ParcelWriter.writeParcelable(parcel, 2, this.params, flags, false);
        ParcelWriter.writeBinder(parcel, 3, this.listener, false);
        ParcelWriter.writeParcelable(parcel, 4, this.pendingIntent, flags, false);
        ParcelWriter.writeBinder(parcel, 5, this.callback, false);
        ParcelWriter.writeBinder(parcel, 6, this.fusedCallback, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}

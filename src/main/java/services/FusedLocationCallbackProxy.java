/*
 * Sending side of the fused location callback interface: it writes the result as a typed
 * parcelable and sends it as transaction 1 without waiting for a reply.
 */
package services;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class FusedLocationCallbackProxy extends RemoteProxy implements FusedLocationCallback {
    FusedLocationCallbackProxy(IBinder iBinder) {
        // This descriptor must match the one the stub registers, or the receiver will not accept
        // the call.
        super(iBinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final void onCallbackResult(FusedLocationResult result) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeTyped(data, result);
        // Transaction 1, the one the stub handles.
        transactNoReply(1, data);
    }
}

/*
 * Receiving side of the fused location callback. The base class gets the first chance at each
 * transaction. Transaction 1 is decoded into a FusedLocationResult and passed to onCallbackResult,
 * which subclasses implement.
 */
package services;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    public FusedLocationCallbackStub() {
        attachInterface(this, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (handleBaseTransaction(code, data, reply, flags)) {
            return true;
        }
        if (code != 1) {
            // Any other code returns false, so the binder reports it as unhandled.
            return false;
        }
        onCallbackResult(ParcelCodec.readTyped(data, FusedLocationResult.CREATOR));
        return true;
    }
}

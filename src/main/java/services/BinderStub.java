package services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of a Binder interface; subclasses attach their descriptor and handle their own codes.
 */
public abstract class BinderStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    // System codes (above 0xFFFFFF) are answered by Binder; user codes must carry the descriptor.
    protected boolean handleBaseTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > 0xFFFFFF) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException when the caller wrote a different descriptor. Returning false
        // leaves the code for the subclass to handle.
        data.enforceInterface(getInterfaceDescriptor());
        return false;
    }
}

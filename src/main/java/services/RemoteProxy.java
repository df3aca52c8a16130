package services;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a Binder interface: each call writes the descriptor first, and a call with a reply
 * reads the remote's exception header before the result.
 */
public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The remote checks this token before it reads any argument, so it must be the first thing
        // written.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    // The caller reads the reply and recycles it; a failed call is thrown unchecked.
    protected final Parcel transactWithReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // Rethrows an exception the remote wrote into the reply; it must be read before the
            // result.
            reply.readException();
            return reply;
        } catch (RemoteException exception) {
            reply.recycle();
            throw exception.rethrowAsRuntimeException();
        } catch (RuntimeException exception) {
            reply.recycle();
            throw exception;
        } finally {
            // The data parcel is recycled on every path, so callers must not use it after the
            // call.
            data.recycle();
        }
    }

    protected final void transactNoReply(int code, Parcel data) throws RemoteException {
        try {
            // One-way: returns without waiting and gives no reply, so the remote's exceptions
            // never come back here.
            this.remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}

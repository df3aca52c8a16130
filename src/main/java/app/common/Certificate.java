package app.common;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A certificate that may live in another process: its hash, and its bytes wrapped for Binder.
 */
public interface Certificate extends IInterface {
    /**
     * Both may throw RemoteException when the certificate lives in another process.
     */
    int getHashCode() throws RemoteException;

    IObjectWrapper getObjectWrapper() throws RemoteException;
}

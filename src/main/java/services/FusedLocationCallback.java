package services;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told the outcome of a fused location request; one-way over Binder.
 */
public interface FusedLocationCallback extends IInterface {
    /**
     * Throws RemoteException when the other process has gone away.
     */
    void onCallbackResult(FusedLocationResult result) throws RemoteException;
}

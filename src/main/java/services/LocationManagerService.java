/*
 * Binder interface of the location manager service: look up the last known location for a package,
 * send location request updates, switch mock mode and send device request updates.
 */
package services;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationManagerService extends IInterface {
    Location getLastLocation(String packageName);

    void updateLocationRequest(LocationRequestUpdate update) throws RemoteException;

    void setMockMode(boolean enabled) throws RemoteException;

    void updateDeviceRequest(DeviceRequest request) throws RemoteException;
}

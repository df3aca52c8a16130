/*
 * Marshals each LocationManagerService call into a parcel and sends it to the remote binder under
 * the service descriptor. Each method uses its own fixed transaction code. getLastLocation is the
 * only call that waits for a reply; it reads a typed Location from the reply and then recycles it.
 * The other calls send no reply.
 */
package services;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class LocationManagerServiceProxy extends RemoteProxy implements LocationManagerService {
    LocationManagerServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation(String packageName) {
        Parcel data = obtainData();
        data.writeString(packageName);
        Parcel reply = transactWithReply(21, data);
        Location location = ParcelCodec.readTyped(reply, Location.CREATOR);
        // The reply is recycled only after the Location has been built from it.
        reply.recycle();
        return location;
    }

    @Override
    public final void updateLocationRequest(LocationRequestUpdate update) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeTyped(data, update);
        transactNoReply(59, data);
    }

    @Override
    public final void setMockMode(boolean enabled) throws RemoteException {
        Parcel data = obtainData();
        // Written through ParcelCodec, so the encoding matches what the service side reads.
        ParcelCodec.writeBoolean(data, enabled);
        transactNoReply(12, data);
    }

    @Override
    public final void updateDeviceRequest(DeviceRequest request) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeTyped(data, request);
        transactNoReply(75, data);
    }
}

/*
 * Client-side bookkeeping for location updates through the connector's LocationManagerService.
 * Transports are kept in three maps keyed by listener key, and each map is guarded by
 * synchronizing on that map. Requesting updates registers or reuses a callback transport and sends
 * its binder. Removal drops the entry and sends a removal update. Calls that reach the service
 * check the connection first, except removeAllListeners. mockMode holds the last value the service
 * accepted.
 */
package services;

import android.content.ContentProviderClient;
import android.content.Context;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LocationRequestManager {
	private final Context context;
	private final ServiceConnector<LocationManagerService> connector;
	private ContentProviderClient providerClient = null;
	/**
	 * Updated only after the remote setMockMode call returns, so a failed call leaves it
	 * unchanged.
	 */
	private boolean mockMode = false;
	/**
	 * Each of these maps is locked on itself whenever it is read or changed.
	 */
	private final Map<ListenerKey<LocationListener>, ListenerTransport> listenerTransports = new HashMap<>();
	private final Map<ListenerKey<Object>, DeviceListenerTransport> deviceTransports = new HashMap<>();
	private final Map<ListenerKey<LocationCallback>, CallbackTransport> callbackTransports = new HashMap<>();

	public LocationRequestManager(Context context, ServiceConnector<LocationManagerService> connector) {
		this.context = context;
		this.connector = connector;
	}

	// Returns the transport for the holder's key, creating it when missing.
	private final CallbackTransport getCallbackTransport(ListenerHolder<LocationCallback> holder) {
		synchronized (this.callbackTransports) {
			CallbackTransport transport = this.callbackTransports.get(holder.getListenerKey());
			if (transport == null) {
				transport = new CallbackTransport(holder);
			}
			this.callbackTransports.put(holder.getListenerKey(), transport);
			return transport;
		}
	}

	public final Location getLastLocation() {
		this.connector.checkConnected();
		return this.connector.getService().getLastLocation(this.context.getPackageName());
	}

	/**
	 * The maps are emptied in order: listeners, then callbacks, then device transports. A
	 * RemoteException partway through leaves the current map and the later maps uncleared.
	 */
	public final void removeAllListeners() throws RemoteException {
		Iterator<DeviceListenerTransport> deviceIterator;
		synchronized (this.listenerTransports) {
			Iterator<ListenerTransport> listenerIterator = this.listenerTransports.values().iterator();
			while (listenerIterator.hasNext()) {
				ListenerTransport listenerTransport = listenerIterator.next();
				if (listenerTransport != null) {
					this.connector.getService().updateLocationRequest(LocationRequestUpdate.forListenerRemoval(listenerTransport, null));
				}
			}
			this.listenerTransports.clear();
		}
		synchronized (this.callbackTransports) {
			for (CallbackTransport callbackTransport : this.callbackTransports.values()) {
				if (callbackTransport != null) {
					this.connector.getService().updateLocationRequest(LocationRequestUpdate.forCallbackRemoval(callbackTransport, null));
				}
			}
			this.callbackTransports.clear();
		}
		synchronized (this.deviceTransports) {
			deviceIterator = this.deviceTransports.values().iterator();
			while (deviceIterator.hasNext()) {
				DeviceListenerTransport deviceTransport = deviceIterator.next();
				if (deviceTransport != null) {
					// Each device transport is removed with a DeviceRequest whose first argument
					// is 2 and which carries the transport's binder.
					this.connector.getService().updateDeviceRequest(new DeviceRequest(2, null, deviceTransport.asBinder(), null));
				}
			}
			this.deviceTransports.clear();
		}
	}

	public final void requestLocationUpdates(LocationRequestParams params, ListenerHolder<LocationCallback> holder, FusedLocationCallback callback) throws RemoteException {
		this.connector.checkConnected();
		CallbackTransport transport = getCallbackTransport(holder);
		// The update carries the request type 1, the params and the transport's binder; the
		// callback's binder is sent only when a callback is given.
		this.connector.getService().updateLocationRequest(new LocationRequestUpdate(1, params, null, null, transport.asBinder(), callback != null ? callback.asBinder() : null));
	}

	public final void disableMockMode() throws RemoteException {
		// When mock mode was last set off, this makes no connection check and no remote call.
		if (this.mockMode) {
			setMockMode(false);
		}
	}

	public final void removeCallback(ListenerKey<LocationCallback> key, FusedLocationCallback callback) throws RemoteException {
		this.connector.checkConnected();
		Preconditions.checkNotNull(key, "Invalid null listener key");
		synchronized (this.callbackTransports) {
			// The entry is removed under the lock before the transport is released and the removal
			// is sent; an unknown key does nothing.
			CallbackTransport removed = this.callbackTransports.remove(key);
			if (removed != null) {
				removed.release();
				this.connector.getService().updateLocationRequest(LocationRequestUpdate.forCallbackRemoval(removed, callback));
			}
		}
	}

	public final void setMockMode(boolean enabled) throws RemoteException {
		this.connector.checkConnected();
		this.connector.getService().setMockMode(enabled);
		this.mockMode = enabled;
	}
}

package services;

import android.os.IBinder;

/**
 * The client side of the fused location callback; it must use the same descriptor as the stub.
 */
public final class FusedLocationCallbackProxy extends RemoteProxy implements FusedLocationCallback {
    FusedLocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}

/*
 * Sends FusedLocationResult values through a FusedLocationCallbackProxy built on the stub's own
 * binder. Each call therefore travels as a parcel to the stub's onCallbackResult, which collects
 * the results in received. Results are compared by their parcelled bytes rather than by identity.
 */
package services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call made through a proxy reaches the stub on the other end of the binder. */
@RunWith(RobolectricTestRunner.class)
public class BinderCallTest {

    private final List<FusedLocationResult> received = new ArrayList<>();

    private final FusedLocationCallbackStub stub = new FusedLocationCallbackStub() {
        @Override
        public void onCallbackResult(FusedLocationResult result) {
            received.add(result);
        }
    };

    private static byte[] bytesOf(FusedLocationResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void proxyCallReachesStub() throws RemoteException {
        FusedLocationCallbackProxy proxy = new FusedLocationCallbackProxy(stub.asBinder());
        FusedLocationResult sent = new FusedLocationResult(new Status(CommonStatusCodes.TIMEOUT, "late"));
        // Order matters: the real result must arrive first, and the null result that follows it
        // must arrive as null.
        proxy.onCallbackResult(sent);
        proxy.onCallbackResult(null);

        assertEquals(2, received.size());
        assertArrayEquals(bytesOf(sent), bytesOf(received.get(0)));
        assertNull(received.get(1));
    }
}

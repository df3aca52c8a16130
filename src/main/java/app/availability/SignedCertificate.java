/*
 * Base for certificates compared by content. The hash comes from the constructor bytes, while
 * equality compares the bytes that getCertificateBytes returns against another Certificate's
 * wrapped bytes.
 */
package app.availability;

import android.os.RemoteException;
import android.util.Log;
import app.common.Certificate;
import app.common.CertificateBase;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class SignedCertificate extends CertificateBase {

    private int hash;

    protected SignedCertificate(byte[] bytes) {
        // Only 25-byte inputs are accepted. The hash is taken from these bytes, so a subclass's
        // getCertificateBytes has to return the same bytes for hash and equality to agree.
        Preconditions.checkArgument(bytes.length == 25);
        this.hash = Arrays.hashCode(bytes);
    }

    protected static byte[] toIso88591Bytes(String value) {
        try {
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException exception) {
            // ISO-8859-1 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new AssertionError(exception);
        }
    }

    @Override
    public final IObjectWrapper getObjectWrapper() {
        return ObjectWrapper.wrap(this.getCertificateBytes());
    }

    @Override
    public final int getHashCode() {
        return this.hashCode();
    }

    abstract byte[] getCertificateBytes();

    public boolean equals(Object object) {
        if (object == null || !(object instanceof Certificate))
            return false;

        try {
            Certificate certificate = (Certificate) object;
            // The cheap hash check runs before the other side's bytes are fetched and unwrapped,
            // which may cross a process and throw RemoteException.
            if (certificate.getHashCode() != this.hashCode())

                return false;

            IObjectWrapper objectWrapper = certificate.getObjectWrapper();
            if (objectWrapper == null)
                return false;

            byte[] unwrapped = (byte[]) ObjectWrapper.unwrap(objectWrapper);

            return Arrays.equals(getCertificateBytes(), unwrapped);
        } catch (RemoteException exception) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", exception);
        }

        return false;
    }

    public int hashCode() {
        return hash;
    }
}

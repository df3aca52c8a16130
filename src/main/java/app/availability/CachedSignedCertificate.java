/*
 * Caches the bytes a subclass computes behind a weak reference, so they are rebuilt only after the
 * garbage collector clears them. The shared empty reference makes the first call compute, and the
 * instance lock stops two threads from computing at once.
 */
package app.availability;

import java.lang.ref.WeakReference;

abstract class CachedSignedCertificate extends SignedCertificate {

    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<byte[]>(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    CachedSignedCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<byte[]>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] computeBytes();
}

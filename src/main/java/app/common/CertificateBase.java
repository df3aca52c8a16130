package app.common;

import services.BinderStub;

/**
 * Local side of a Certificate, under the certificate data descriptor.
 */
public abstract class CertificateBase extends BinderStub implements Certificate {
    public CertificateBase() {
        // With the descriptor attached, queryLocalInterface on this binder returns this object.
        attachInterface(this, "com.google.android.gms.common.internal.ICertData");
    }
}

package app.availability;

/**
 * A known certificate kept as the bytes it was built from.
 */
final class PrimaryCertificate extends CachedSignedCertificate {
    private final byte[] bytes;

    PrimaryCertificate(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] computeBytes() {
        // The very array given to the constructor, not a copy.
        return this.bytes;
    }
}

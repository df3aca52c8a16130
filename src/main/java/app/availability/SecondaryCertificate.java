package app.availability;

/**
 * A known certificate kept as the bytes it was built from.
 */
final class SecondaryCertificate extends CachedSignedCertificate {
    private final byte[] bytes;

    SecondaryCertificate(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] computeBytes() {
        // The very array given to the constructor, not a copy.
        return this.bytes;
    }
}

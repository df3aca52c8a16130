/*
 * Builds a fixed array of one primary and one secondary certificate from ISO-8859-1 encoded
 * strings.
 */
package app.availability;

final class KnownCertificates {

    static final SignedCertificate KNOWN_CERTIFICATES[] = new SignedCertificate[]{
        new PrimaryCertificate(SignedCertificate.toIso88591Bytes("")),
        new SecondaryCertificate(SignedCertificate.toIso88591Bytes(""))
    };
}

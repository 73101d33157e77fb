/*
 * Builder for a certificate revocation list. It exposes the issuer and the validity start and
 * holds an optional next-update time. It collects revoked entries by serial number, date and
 * reason, then signs them into a list with a private key and a named algorithm.
 */
package com.e1c.g5rt.appliedobjects.security.runtime.spi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.CertificateRevocationReason;
import com.e1c.g5rt.appliedobjects.security.runtime.CertificateRevocationList;
import com.e1c.g5rt.appliedobjects.security.runtime.G5PrivateKey;
import com.e1c.g5rt.appliedobjects.security.runtime.RevokedCertificate;
import com.e1c.g5rt.bytes.ByteString;

import java.util.List;

import org.threeten.bp.Instant;

public interface ICertificateRevocationListGenerator {

    String getIssuer();

    Instant getValidFrom();

    @Nullable
    Instant getNextUpdate();

    /**
     * Null is allowed here and leaves the list without a next-update time.
     */
    void setNextUpdate(@Nullable Instant nextUpdate);

    List<RevokedCertificate> getRevokedCertificates();

    RevokedCertificate addRevokedCertificate(ByteString certificateSerialNumber, Instant revocationDate,
            CertificateRevocationReason revocationReason);

    CertificateRevocationList createCertificateRevocationList(G5PrivateKey key, String signatureAlgorithm);

}

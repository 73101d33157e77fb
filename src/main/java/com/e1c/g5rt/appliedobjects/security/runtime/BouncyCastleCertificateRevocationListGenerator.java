/*
 * Collects revocation entries in memory and, in createCertificateRevocationList, signs them into
 * an X.509 v2 CRL with the given key and algorithm name through
 * BouncyCastleCryptoProvider.createContentSigner. The issuer name and this-update instant are
 * fixed at construction; the next-update instant and the entry list can change until creation, and
 * each call builds a new list from the current state.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.CertificateRevocationReason;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.ICertificateRevocationListGenerator;
import com.e1c.g5rt.bytes.ByteString;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.threeten.bp.Instant;

/**
 * Builds an X.509 v2 certificate revocation list of the revoked certificates added to it.
 */
final class BouncyCastleCertificateRevocationListGenerator implements ICertificateRevocationListGenerator {

    private final CryptoProvider provider;
    private final String issuer;
    private final Instant validFrom;
    private Instant nextUpdate;
    private final List<RevokedCertificate> revokedCertificates = new ArrayList<>();

    BouncyCastleCertificateRevocationListGenerator(CryptoProvider provider, String issuer, Instant validFrom) {
        this.provider = provider;
        this.issuer = issuer;
        this.validFrom = validFrom;
    }

    @Override
    public String getIssuer() {
        return issuer;
    }

    @Override
    public Instant getValidFrom() {
        return validFrom;
    }

    @Nullable
    @Override
    public Instant getNextUpdate() {
        return nextUpdate;
    }

    @Override
    public void setNextUpdate(@Nullable Instant nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    @Override
    public List<RevokedCertificate> getRevokedCertificates() {
        // Returns the live list, so entries changed or added through it appear in the next CRL
        // built.
        return revokedCertificates;
    }

    @Override
    public RevokedCertificate addRevokedCertificate(ByteString certificateSerialNumber, Instant revocationDate,
            CertificateRevocationReason revocationReason) {
        // Each call appends a new entry, also for a serial number already listed.
        RevokedCertificate revokedCertificate = new RevokedCertificate(certificateSerialNumber, revocationDate, revocationReason);
        revokedCertificates.add(revokedCertificate);
        return revokedCertificate;
    }

    @Override
    public CertificateRevocationList createCertificateRevocationList(G5PrivateKey key, String signatureAlgorithm) {
        try {
            // The issuer string is parsed as an X500Principal here, so a malformed name fails only
            // now, as an IllegalArgumentException caught below.
            X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(new X500Principal(issuer), new Date(validFrom.toEpochMilli()));
            // Without a next-update instant the CRL is built without the nextUpdate field.
            if (nextUpdate != null) {
                builder.setNextUpdate(new Date(nextUpdate.toEpochMilli()));
            }
            for (RevokedCertificate revoked : revokedCertificates) {
                // Serial bytes are read as two's complement, the same form
                // BouncyCastleCertificateGenerator uses for serial numbers.
                BigInteger serialNumber = new BigInteger(revoked.getSerialNumber().toByteArray());
                Date date = new Date(revoked.getRevocationDate().toEpochMilli());
                // The null literal selects the overload taking extensions, so such an entry has no
                // reason code; otherwise the enums are matched by name, because
                // CertificateRevocationReason has no UNUSED constant and from REMOVE_FROM_CRL on
                // its ordinals are one lower than CRLReason's, e.g. REMOVE_FROM_CRL becomes code
                // 8.
                if (revoked.getRevocationReason() == null) {
                    builder.addCRLEntry(serialNumber, date, null);
                } else {
                    // The ordinal of a java.security.cert.CRLReason is its RFC 5280 reason code.
                    builder.addCRLEntry(serialNumber, date, CRLReason.valueOf(revoked.getRevocationReason().name()).ordinal());
                }
            }
            // A CryptoException from createContentSigner is not caught here and reaches the caller
            // unwrapped.
            return new CertificateRevocationList(new JcaX509CRLConverter().getCRL(builder.build(
                    BouncyCastleCryptoProvider.createContentSigner(provider, signatureAlgorithm, key.getKey()))));
        } catch (CRLException | IllegalArgumentException e) {
            throw new CryptoException(IMessageList.Messages.crl_creation_error_occurred(e.getMessage()), e);
        }
    }

}

package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.security.common.CertificateRevocationReason;
import com.e1c.g5rt.appliedobjects.security.common.RevokedCertificateType;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.security.cert.X509CRLEntry;

import org.threeten.bp.Instant;

/**
 * Revoked certificate entry of a certificate revocation list.
 */
public final class RevokedCertificate
    implements IG5TypeHolder
{
    private final ByteString serialNumber;
    private final Instant revocationDate;
    private final CertificateRevocationReason revocationReason;

    /**
     * Values are stored as given, with no null checks, although the getters are marked non-null.
     */
    public RevokedCertificate(
        ByteString serialNumber,
        Instant revocationDate,
        CertificateRevocationReason revocationReason)
    {
        this.serialNumber = serialNumber;
        this.revocationDate = revocationDate;
        this.revocationReason = revocationReason;
    }

    public RevokedCertificate(X509CRLEntry crlEntry)
    {
        // BigInteger.toByteArray gives minimal big-endian two's complement, so the top bit can add
        // a leading zero byte. For example, serial 128 gives {0x00, 0x80}.
        serialNumber = ByteString.wrap(crlEntry
            .getSerialNumber().toByteArray());
        // Converted through epoch milliseconds, so precision stays at milliseconds.
        revocationDate = Instant.ofEpochMilli(crlEntry
            .getRevocationDate().getTime());
        // getRevocationReason() returns null when the entry has no reason code, so of receives
        // null in that case.
        revocationReason = CertificateRevocationReason
            .of(crlEntry.getRevocationReason());
    }

    @Override
    public IG5Type getG5Type()
    {
        return RevokedCertificateType.INSTANCE;
    }

    /**
     * Returns the certificate serial number.
     *
     * @return the certificate serial number
     */
    @Nonnull
    public ByteString getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Returns the date on which the certificate was revoked.
     *
     * @return the date on which the certificate was revoked
     */
    @Nonnull
    public Instant getRevocationDate()
    {
        return revocationDate;
    }

    /**
     * Returns the reason the certificate had been revoked.
     *
     * @return the reason the certificate had been revoked
     */
    @Nonnull
    public CertificateRevocationReason getRevocationReason()
    {
        return revocationReason;
    }
}

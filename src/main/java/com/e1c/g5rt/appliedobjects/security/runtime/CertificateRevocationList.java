/*
 * Wraps a java.security X509CRL and exposes its issuer, validity window, revoked entries and DER
 * encoding, plus a signature check against an issuer certificate. Instances come either from
 * decoding a stream or from an X509CRL built elsewhere, and every accessor reads the wrapped list
 * on demand. JCA exceptions become CryptoException with a crl_* message; only a signature mismatch
 * is turned into a false result. getG5Type ties the value to CertificateRevocationListType.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.CertificateRevocationListType;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Instant;

/**
 * Holds an X.509 certificate revocation list.
 */
public final class CertificateRevocationList implements IG5TypeHolder {

    private final X509CRL crl;

    public CertificateRevocationList(X509CRL crl) {
        this.crl = crl;
    }

    /**
     * Reads a DER or PEM encoded list.
     */
    @Nonnull
    public static CertificateRevocationList fromStream(InputStream stream) {
        try {
            // The X.509 factory yields X509CRL objects, hence the cast. Only one list is read from
            // the stream; bytes that are not a CRL throw crl_read_error, as the test with three
            // bytes shows.
            return new CertificateRevocationList((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(stream));
        } catch (CertificateException | CRLException e) {
            throw new CryptoException(IMessageList.Messages.crl_read_error(e.getMessage()), e);
        }
    }

    @Override
    public IG5Type getG5Type() {
        return CertificateRevocationListType.INSTANCE;
    }

    /**
     * Returns false only on a signature mismatch; other failures throw CryptoException.
     */
    public boolean checkSignature(DigitalCertificate issuerCertificate) {
        try {
            // Only the issuer certificate's public key is used. A key that did not sign the list
            // raises SignatureException, while a missing algorithm or an unusable key falls to the
            // general branch.
            crl.verify(issuerCertificate.getCertificate().getPublicKey());
            return true;
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(IMessageList.Messages.crl_signature_verify_error(e.getMessage()), e);
        }
    }

    @Nonnull
    public ByteString serialize() {
        try {
            // Returns the DER encoding, which fromStream reads back.
            return ByteString.wrap(crl.getEncoded());
        } catch (CRLException e) {
            throw new CryptoException(IMessageList.Messages.crl_serialization_error(e.getMessage()), e);
        }
    }

    @Nonnull
    public String getIssuer() {
        // getName() gives the RFC 2253 form, such as "CN=CRL issuer,O=Test".
        return crl.getIssuerX500Principal().getName();
    }

    @Nonnull
    public Instant getValidFrom() {
        // Comes from the list's thisUpdate field.
        return Instant.ofEpochMilli(crl.getThisUpdate().getTime());
    }

    @Nullable
    public Instant getNextUpdate() {
        // nextUpdate is optional in an X.509 CRL, and null is returned when the list omits it.
        return crl.getNextUpdate() == null ? null : Instant.ofEpochMilli(crl.getNextUpdate().getTime());
    }

    @Nonnull
    public List<RevokedCertificate> getRevokedCertificates() {
        List<RevokedCertificate> result = new ArrayList<>();
        // X509CRL returns null rather than an empty set when nothing is revoked, so callers always
        // receive a list. The order follows the set's iteration, not the encoded entry order.
        if (crl.getRevokedCertificates() != null) {
            for (X509CRLEntry entry : crl.getRevokedCertificates()) {
                result.add(new RevokedCertificate(entry));
            }
        }
        return result;
    }

}

/*
 * Builder contract for a certificate over a new key pair. It gathers subject, serial number,
 * validity, signer, signature hash and the CRL, issuer and OCSP URLs, and createCertificate then
 * produces the certificate. The getters expose the generated key pair and the settings so far.
 */
package com.e1c.g5rt.appliedobjects.security.runtime.spi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.runtime.DigitalCertificate;
import com.e1c.g5rt.appliedobjects.security.runtime.G5PrivateKey;
import com.e1c.g5rt.appliedobjects.security.runtime.G5PublicKey;
import com.e1c.g5rt.bytes.ByteString;

import java.util.List;

import org.threeten.bp.Instant;

/**
 * Builds a certificate for a new key pair; a crypto provider makes it.
 */
public interface IDigitalCertificateGenerator {

    /**
     * Uses whatever has been set so far, so the setters must be called before it.
     */
    DigitalCertificate createCertificate();

    void setSubjectAttribute(String attribute, String value);

    ByteString getSerialNumber();

    void setSerialNumber(ByteString serialNumber);

    String getSubject();

    void setSubject(String subject);

    Instant getValidFrom();

    void setValidFrom(Instant instant);

    Instant getValidTo();

    void setValidTo(Instant instant);

    G5PublicKey getPublicKey();

    G5PrivateKey getPrivateKey();

    /**
     * Names the key that signs the certificate, which may differ from the certificate's own
     * private key.
     */
    G5PrivateKey getCertificateSignaturePrivateKey();

    /**
     * Null until setCertificateSignaturePrivateKey: the certificate is then self-signed.
     */
    @Nullable
    DigitalCertificate getIssuerCertificate();

    /**
     * The signing key and the issuer certificate are set together, so the issuer name and the
     * signature come from the same authority.
     */
    void setCertificateSignaturePrivateKey(G5PrivateKey key, DigitalCertificate issuerCertificate);

    String getCertificateSignatureHashAlgorithm();

    void setCertificateSignatureHashAlgorithm(String hashAlgorithm);

    /**
     * Adds one CRL distribution URL per call.
     */
    void addCertificateRevocationListEndpoint(String url);

    List<String> getCertificateRevocationListEndpoints();

    @Nullable
    String getIssuerCertificateUrl();

    void setIssuerCertificateUrl(@Nullable String value);

    @Nullable
    String getOcspUrl();

    void setOcspUrl(@Nullable String value);

}

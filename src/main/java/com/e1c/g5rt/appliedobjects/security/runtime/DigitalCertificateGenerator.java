/*
 * Exposes certificate generation as a runtime value by delegating every operation to an
 * IDigitalCertificateGenerator. The delegate is always created by the provider that CryptoManager
 * returns from getBouncyCastle, and the provider passed in is handed on only as the algorithm
 * provider. All settings live in the delegate. Callers set the subject, validity, serial number,
 * signing key, issuer and extension URLs through this object, and createCertificate then builds
 * the certificate from whatever has been set so far. The only logic of its own is deriving the
 * issuer name, which falls back to the subject when no issuer certificate is set.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.DigitalCertificateGeneratorType;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IDigitalCertificateGenerator;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.List;

import org.threeten.bp.Instant;

public final class DigitalCertificateGenerator implements IG5TypeHolder {

    private final IDigitalCertificateGenerator generator;

    /**
     * Package-private. provider and algorithmName must be non-null, while a null hashAlgorithm is
     * passed on to the delegate unchanged.
     */
    DigitalCertificateGenerator(CryptoProvider provider, String algorithmName, @Nullable String hashAlgorithm) {
        G5Preconditions.checkArgumentNotNull(provider, "provider must be not null");
        G5Preconditions.checkArgumentNotNull(algorithmName, "algorithmName must be not null");
        // Whatever provider is passed, the delegate comes from the Bouncy Castle CryptoProvider.
        // The passed provider only supplies the algorithm, as the algorithmProvider argument.
        generator = CryptoManager.getInstance().getBouncyCastle()
                .createCertificateGenerator(provider, algorithmName, hashAlgorithm);
    }

    @Override
    public IG5Type getG5Type() {
        return DigitalCertificateGeneratorType.INSTANCE;
    }

    @Nonnull
    public DigitalCertificate createCertificate() {
        // Uses the delegate's current settings, so setters called later do not affect a
        // certificate already created.
        return generator.createCertificate();
    }

    public void setSubjectAttribute(String attribute, String value) {
        generator.setSubjectAttribute(attribute, value);
    }

    @Override
    public String toString() {
        // Built from the getters below, so the issuer shown follows the self-signed fallback of
        // getIssuer.
        return IMessageList.Messages.certificate_info(getPublicKey().getAlgorithm(), getSubject(), getIssuer(), getValidTo());
    }

    // region Attributes
    @Nonnull
    public ByteString getSerialNumber() {
        return generator.getSerialNumber();
    }

    public void setSerialNumber(ByteString serialNumber) {
        generator.setSerialNumber(serialNumber);
    }

    @Nonnull
    public String getIssuer() {
        DigitalCertificate issuerCertificate = generator.getIssuerCertificate();
        // With no issuer certificate the certificate is self-signed, so the issuer name equals the
        // subject name.
        return issuerCertificate == null ? getSubject() : issuerCertificate.getSubject();
    }

    @Nonnull
    public String getSubject() {
        return generator.getSubject();
    }

    public void setSubject(String subject) {
        generator.setSubject(subject);
    }

    @Nonnull
    public Instant getValidFrom() {
        return generator.getValidFrom();
    }

    public void setValidFrom(Instant instant) {
        generator.setValidFrom(instant);
    }

    @Nonnull
    public Instant getValidTo() {
        return generator.getValidTo();
    }

    public void setValidTo(Instant instant) {
        generator.setValidTo(instant);
    }

    @Nonnull
    public G5PublicKey getPublicKey() {
        return generator.getPublicKey();
    }

    @Nonnull
    public G5PrivateKey getPrivateKey() {
        return generator.getPrivateKey();
    }

    @Nonnull
    public G5PrivateKey getCertificateSignaturePrivateKey() {
        return generator.getCertificateSignaturePrivateKey();
    }

    @Nullable
    public DigitalCertificate getIssuerCertificate() {
        return generator.getIssuerCertificate();
    }

    public void setCertificateSignaturePrivateKey(G5PrivateKey key, DigitalCertificate issuerCertificate) {
        // The signing key and its issuer certificate are set together. After this, getIssuer
        // reports that issuer's subject rather than the generator's own subject.
        generator.setCertificateSignaturePrivateKey(key, issuerCertificate);
    }

    @Nonnull
    public String getCertificateSignatureHashAlgorithm() {
        return generator.getCertificateSignatureHashAlgorithm();
    }

    public void setCertificateSignatureHashAlgorithm(String hashAlgorithm) {
        generator.setCertificateSignatureHashAlgorithm(hashAlgorithm);
    }

    public void addCertificateRevocationListEndpoint(String url) {
        // Adds one endpoint per call; getCertificateRevocationListEndpoints returns everything
        // added.
        generator.addCertificateRevocationListEndpoint(url);
    }

    @Nullable
    public String getIssuerCertificateUrl() {
        return generator.getIssuerCertificateUrl();
    }

    public void setIssuerCertificateUrl(@Nullable String value) {
        generator.setIssuerCertificateUrl(value);
    }

    @Nonnull
    public List<String> getCertificateRevocationListEndpoints() {
        return generator.getCertificateRevocationListEndpoints();
    }

    @Nullable
    public String getOcspUrl() {
        return generator.getOcspUrl();
    }

    public void setOcspUrl(@Nullable String value) {
        generator.setOcspUrl(value);
    }


    // endregion

}

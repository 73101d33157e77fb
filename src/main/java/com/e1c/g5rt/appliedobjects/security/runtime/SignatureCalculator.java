package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.SignatureCalculatorType;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.InputStream;

import org.threeten.bp.Instant;

/**
 * Electronic signature calculator.
 */
public class SignatureCalculator
    implements IG5TypeHolder
{
    private final CryptoProvider provider;
    private final DigitalCertificate certificate;
    private final G5PrivateKey privateKey;
    @Nullable
    private final String hashAlgorithm;
    /**
     * Created once, so every signature uses the certificate, key and hash algorithm given to the
     * constructor.
     */
    private final IPkcs7Signer generator;
    /**
     * Both remain null until set. They are read on every sign call, so setters affect only later
     * signatures.
     */
    private IPkcs7Signer.TimestampServiceInfo timestampService;
    private Instant signatureInstant;

    /**
     * Creates signature calculator with the specified digital certificate.
     *
     * @param provider      cryptography provider
     * @param certificate   digital certificate
     * @param privateKey    the private key of the certificate
     * @param hashAlgorithm the hash algorithm, may be {@code null}
     */
    public SignatureCalculator(
        CryptoProvider provider,
        DigitalCertificate certificate,
        G5PrivateKey privateKey,
        @Nullable String hashAlgorithm)
    {
        // Only provider is checked, because it is dereferenced below. Certificate and key pass to
        // the signer as given.
        this.provider = G5Preconditions.checkArgumentNotNull(provider,
            "provider must be not null");
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.hashAlgorithm = hashAlgorithm;
        generator = provider.createPkcs7Signer(certificate, privateKey, hashAlgorithm);
    }

    @Override
    public IG5Type getG5Type()
    {
        return SignatureCalculatorType.INSTANCE;
    }

    /**
     * Sets the timestamp service information for the signature.
     *
     * @param timestampService the timestamp service information
     */
    public void setTimestampService(
        @Nullable IPkcs7Signer.TimestampServiceInfo timestampService)
    {
        this.timestampService = timestampService;
    }

    /**
     * Returns the signature of the data.
     *
     * @param data - Stream of data {@code InputStream}
     * @return Signature as a set of bytes - byte array {@code ByteString}
     */
    @Nonnull
    public ByteString sign(InputStream data)
    {
        // A null instant or timestamp service is passed through unchanged to the signer.
        return generator.sign(data, signatureInstant, timestampService);
    }

    public CryptoProvider getProvider()
    {
        return provider;
    }

    public DigitalCertificate getCertificate()
    {
        return certificate;
    }

    @Nonnull
    public G5PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    @Nullable
    public String getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    @Nullable
    public String getTimestampService()
    {
        // Returns only the service URL, or null when none is set, so the result cannot be passed
        // back to the setter.
        return timestampService == null ? null : timestampService.getUrl();
    }

    @Nullable
    public Instant getSignatureInstant()
    {
        return signatureInstant;
    }

    /**
     * Null clears a previously set instant.
     */
    public void setSignatureInstant(@Nullable Instant value)
    {
        this.signatureInstant = value;
    }
}

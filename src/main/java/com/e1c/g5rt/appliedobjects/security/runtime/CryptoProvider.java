/*
 * Wraps a JCA Provider as a runtime value and picks the class that handles it. getInstance offers
 * the provider to each CryptoProvider subclass registered for ServiceLoader, and the first one
 * whose attach accepts it is returned. If none accepts it, a plain CryptoProvider is returned. The
 * base class throws CryptoException for certificate generation, PKCS#7 signing and verification,
 * and CRL generation. It also returns fixed defaults for algorithm names and hashing, and
 * subclasses override these methods. The wrapped provider is bound exactly once, through attach.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.AsymmetricCryptoAlgorithm;
import com.e1c.g5rt.appliedobjects.security.common.CryptoProviderType;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.ICertificateRevocationListGenerator;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IDigitalCertificateGenerator;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Verifier;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

public class CryptoProvider implements IG5TypeHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoProvider.class);

    public static final String BC_PROVIDER_NAME = "BC";

    public static final String CRYPTO_PRO_JCP_PROVIDER_NAME = "JCP";

    public static final String CRYPTO_PRO_JCSP_PROVIDER_NAME = "JCSP";

    private Provider provider;

    @Nonnull
    public static CryptoProvider getInstance(Provider provider) {
        // Candidates are tried in ServiceLoader order. A candidate that rejects the provider is
        // dropped, and the next one gets a fresh chance.
        Iterable<CryptoProvider> providers = ServiceLoader.load(CryptoProvider.class);
        for (CryptoProvider someProvider : providers) {
            if (someProvider.attach(provider)) {
                LOGGER.info("Provider {} attached to {}", provider.getName(), someProvider.getClass().getName());
                return someProvider;
            }
            LOGGER.debug(
                    "CryptoProvider {} is not valid for {}",
                    someProvider.getClass().getName(), provider.getName());
        }
        LOGGER.debug("Special CryptoProvider not found for {}, using default.", provider.getName());
        // Fallback: the base attach always accepts, so this constructor does not throw for the
        // default class.
        return new CryptoProvider(provider);
    }

    /**
     * Leaves provider null until attach is called, which is the state ServiceLoader instances are
     * in when getInstance probes them; toString reports it as not initialized.
     */
    protected CryptoProvider() {
    }

    protected CryptoProvider(Provider provider) {
        // attach is overridable. A subclass whose attach returns false makes this constructor fail
        // with IllegalStateException.
        if (!attach(provider)) {
            throw new IllegalStateException();
        }
    }

    @Override
    public final IG5Type getG5Type() {
        return CryptoProviderType.INSTANCE;
    }

    @Override
    public String toString() {
        return provider == null ? "not initialized" : provider.getName();
    }

    @Nonnull
    public final Provider getProvider() {
        return provider;
    }

    protected boolean attach(Provider provider) {
        // The provider can be bound only once; a second attach throws instead of rebinding.
        if (this.provider != null) {
            throw new IllegalStateException();
        }
        this.provider = provider;
        return true;
    }

    @Nonnull
    public IDigitalCertificateGenerator createCertificateGenerator(CryptoProvider algorithmProvider, String algorithmName, @Nullable String hashAlgorithm) {
        // Unsupported in the base class; the error message carries the provider name so the caller
        // can tell which provider refused.
        throw new CryptoException(IMessageList.Messages.certificate_generation_not_supported_for_crypto_provider(provider.getName()), null);
    }

    @Nonnull
    public IPkcs7Signer createPkcs7Signer(DigitalCertificate certificate, G5PrivateKey privateKey, @Nullable String hashAlgorithm) {
        throw new CryptoException(IMessageList.Messages.pkcs7_generation_not_supported_for_crypto_provider(provider.getName()), null);
    }

    @Nonnull
    public IPkcs7Verifier createPkcs7Verifier(ByteString signature) {
        throw new CryptoException(IMessageList.Messages.pkcs7_verification_not_supported_for_crypto_provider(provider.getName()), null);
    }

    @Nonnull
    public ICertificateRevocationListGenerator certificateRevocationListGenerator(String issuer, Instant validFrom) {
        throw new CryptoException(IMessageList.Messages.crl_generation_not_supported_for_crypto_provider(provider.getName()), null);
    }

    public String getNameForKeyPair(AsymmetricCryptoAlgorithm algorithm) {
        // Maps the enum to the JCA KeyPairGenerator algorithm name; any other constant throws,
        // naming this provider via toString.
        switch (algorithm) {
            case RSA:
                return "RSA";
            case DSA:
                return "DSA";
            case ECDSA:
                return "ECDSA";
            default:
                throw new IllegalArgumentException("Algorithm " + algorithm + " not supported by crypto provider " + this);
        }
    }

    /**
     * Hook for subclasses to configure a generator before use; the base class leaves it untouched.
     */
    public void initializeKeyPairGenerator(KeyPairGenerator keyPairGenerator) {
    }

    public String getDefaultSignatureHashAlgorithm(String algorithmName) {
        // The default is the same for every algorithm name, including unknown ones.
        return "SHA256";
    }

    @Nullable
    public String getAlgorithmIdentifier(Signature signature) {
        // Null means this provider supplies no algorithm identifier for the signature.
        return null;
    }

    public G5KeyStore getKeyStore(String storeType) {
        throw new UnsupportedOperationException();
    }

    public void setHttpRequestSystemProperties() {
    }

    public ByteString replaceCertificate(ByteString signature, DigitalCertificate digitalCertificate) {
        throw new IllegalStateException("Use BC provider for certificate replace");
    }

}

/*
 * Adapts the Bouncy Castle JCA provider to the runtime's CryptoProvider: it attaches only to a
 * provider carrying the BC name and hands out the Bouncy Castle implementations of certificate
 * generation, PKCS#7 signing and verifying, and CRL generation. createContentSigner is the bridge
 * those implementations share: certificates, revocation lists and PKCS#7 signatures are all signed
 * through it, taking the Signature implementation from whichever algorithm provider they pass.
 * replaceCertificate rewrites the certificate set of an existing signature without touching its
 * signer information.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.ICertificateRevocationListGenerator;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IDigitalCertificateGenerator;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Verifier;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.threeten.bp.Instant;

/**
 * The CryptoProvider of Bouncy Castle's JCA provider, found through ServiceLoader.
 */
public final class BouncyCastleCryptoProvider extends CryptoProvider {

    /**
     * ServiceLoader instantiates the class through this public no-argument constructor.
     */
    public BouncyCastleCryptoProvider() {
    }

    @Override
    protected boolean attach(Provider provider) {
        // The base attach runs only after the name check passes, so a provider with another name
        // is never attached.
        return BC_PROVIDER_NAME.equals(provider.getName()) && super.attach(provider);
    }

    @Nonnull
    @Override
    public IDigitalCertificateGenerator createCertificateGenerator(CryptoProvider algorithmProvider, String algorithmName, @Nullable String hashAlgorithm) {
        // Key pair generation and signing use the algorithm provider passed in, which need not be
        // this provider.
        return new BouncyCastleCertificateGenerator(algorithmProvider, algorithmName, hashAlgorithm);
    }

    @Nonnull
    @Override
    public IPkcs7Signer createPkcs7Signer(DigitalCertificate certificate, G5PrivateKey privateKey, @Nullable String hashAlgorithm) {
        // Passes this provider on for the Signature lookup and for the HTTP settings used by
        // timestamp requests.
        return new BouncyCastlePkcs7Signer(this, certificate, privateKey, hashAlgorithm);
    }

    @Nonnull
    @Override
    public IPkcs7Verifier createPkcs7Verifier(ByteString signature) {
        return new BouncyCastlePkcs7Verifier(signature);
    }

    @Nonnull
    @Override
    public ICertificateRevocationListGenerator certificateRevocationListGenerator(String issuer, Instant validFrom) {
        // This provider signs the revocation list when it is created.
        return new BouncyCastleCertificateRevocationListGenerator(this, issuer, validFrom);
    }

    @Override
    public ByteString replaceCertificate(ByteString signature, DigitalCertificate digitalCertificate) {
        try {
            // The certificate set is replaced with the chain of the given certificate and the CRLs
            // are dropped (null); signer information and signature values stay as they were, and
            // the result is re-encoded in DER.
            CMSSignedData signedData = BouncyCastlePkcs7Verifier.read(signature);
            return ByteString.wrap(CMSSignedData.replaceCertificatesAndCRLs(signedData,
                    BouncyCastlePkcs7Signer.getCertificateChain(digitalCertificate), null, null).getEncoded(ASN1Encoding.DER));
        } catch (CMSException | CertificateEncodingException | IOException e) {
            // Parsing, chain encoding and re-encoding failures are all reported as a PKCS#7 read
            // error.
            throw new CryptoException(IMessageList.Messages.pkcs7_store_read_error(e.getMessage()), e);
        }
    }

    /**
     * Signs through java.security.Signature of the algorithm provider, for certificates, revocation
     * lists and PKCS#7 signatures alike.
     */
    static ContentSigner createContentSigner(CryptoProvider algorithmProvider, String algorithm, PrivateKey key) {
        Signature signature;
        try {
            // initSign binds the key now, so a key of the wrong type fails here instead of during
            // signing.
            signature = Signature.getInstance(algorithm, algorithmProvider.getProvider());
            signature.initSign(key);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(IMessageList.Messages.signature_algorithm_not_found(algorithm), e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(IMessageList.Messages.signature_invalid_key(), e);
        }
        // The algorithm provider may give an OID for this Signature; otherwise Bouncy Castle's
        // finder maps the name, e.g. "SHA256withRSA" to sha256WithRSAEncryption, and throws
        // IllegalArgumentException for a name it does not know.
        String identifier = algorithmProvider.getAlgorithmIdentifier(signature);
        AlgorithmIdentifier algorithmIdentifier = identifier == null
                ? new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm)
                : new AlgorithmIdentifier(new ASN1ObjectIdentifier(identifier));
        // Bytes written to this stream feed Signature.update, so the signature covers everything
        // the builder writes before getSignature is called.
        OutputStream stream = OutputStreamFactory.createStream(signature);
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithmIdentifier;
            }

            @Override
            public OutputStream getOutputStream() {
                return stream;
            }

            @Override
            public byte[] getSignature() {
                try {
                    // sign() finishes over all bytes written so far and resets the Signature to
                    // its state right after initSign.
                    return signature.sign();
                } catch (SignatureException e) {
                    throw new CryptoException(IMessageList.Messages.signature_generation_error(e.getMessage()), e);
                }
            }
        };
    }

}

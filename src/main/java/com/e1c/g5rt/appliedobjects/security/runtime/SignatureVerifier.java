/*
 * Wraps a PKCS#7 verifier that the crypto provider builds from one signature, so the runtime can
 * treat it as a typed value. The constructor checks the provider for null before asking it for the
 * verifier. Verification, the embedded certificates and the signing time, which may be null, all
 * come from that verifier.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.SignatureVerifierType;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Verifier;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.InputStream;
import java.util.List;

import org.threeten.bp.Instant;

public final class SignatureVerifier implements IG5TypeHolder {

    private final CryptoProvider provider;
    private final IPkcs7Verifier verifier;

    public SignatureVerifier(CryptoProvider provider, ByteString signature) {
        this.provider = G5Preconditions.checkArgumentNotNull(provider, "provider must be not null");
        // This line runs only after the check above, so a null provider fails with the argument
        // message rather than a NullPointerException here.
        this.verifier = provider.createPkcs7Verifier(signature);
    }

    @Override
    public IG5Type getG5Type() {
        return SignatureVerifierType.INSTANCE;
    }

    public boolean verify(InputStream data) {
        return verifier.verify(data);
    }

    @Nonnull
    public List<DigitalCertificate> getCertificates() {
        return verifier.getCertificates();
    }

    @Nonnull
    public CryptoProvider getProvider() {
        return provider;
    }

    @Nullable
    public Instant getSignatureInstant() {
        return verifier.getSignatureInstant();
    }

}
